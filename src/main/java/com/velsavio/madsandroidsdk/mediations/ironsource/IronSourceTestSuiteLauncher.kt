/*
 * Opens the LevelPlay test suite with the shared MediationUtils context and does nothing while
 * that context is null.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.unity3d.mediation.LevelPlay

class IronSourceTestSuiteLauncher {
    fun launch() {
        MediationUtils.context?.let {
            LevelPlay.launchTestSuite(it)
        }
    }
}
