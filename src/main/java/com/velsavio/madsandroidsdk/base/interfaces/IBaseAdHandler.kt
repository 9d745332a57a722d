/*
 * What the app sees of one format's ads: their combined state and best value, load and show
 * requests, and release of all the ads.
 */
package com.velsavio.madsandroidsdk.base.interfaces

import com.velsavio.madsandroidsdk.parameters.AAdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters

/** The ads of one format, as the app uses them. */
interface IBaseAdHandler {
    val bestAdValue: Double
    val isLoading: Boolean
    val isReady: Boolean
    val isShowing: Boolean

    fun loadAd(parameters: AAdLoadParameters)
    fun showAd(parameters: AdShowParameters)
    fun release()
}
