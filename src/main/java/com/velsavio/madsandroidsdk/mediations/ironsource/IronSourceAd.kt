/*
 * LevelPlay ad classes implement this so the mediation manager can forward each impression to the
 * ad it belongs to.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.unity3d.mediation.impression.LevelPlayImpressionData

/** An ad of LevelPlay; LevelPlay's impression data for its ad unit is handed to it. */
interface IronSourceAd {
    fun onImpressionData(impressionData: LevelPlayImpressionData)
}
