/*
 * Forwards LevelPlay initialization results to IronSourceMediationManager. Success passes nothing
 * from the configuration, and failure passes the mediation-initialization reason with the error
 * message.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener

class IronSourceInitListener : LevelPlayInitListener {
    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
        IronSourceMediationManager.mediationInitializationSuccess()
    }

    override fun onInitFailed(error: LevelPlayInitError) {
        // Only the message is passed on; the error code is dropped.
        IronSourceMediationManager.mediationInitializationFailure(FailureReason.MediationInitializationFailure, error.errorMessage)
    }
}
