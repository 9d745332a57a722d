/*
 * Base of each mediation. initialize stores the two outcome callbacks and hands off to the
 * subclass. The subclass later calls mediationInitializationSuccess or
 * mediationInitializationFailure, which logs and fires the matching callback. The subclass also
 * builds each format's ads for AdHandler.
 */
package com.velsavio.madsandroidsdk.base.manager

import android.content.Context
import com.velsavio.madsandroidsdk.base.AdFormat
import com.velsavio.madsandroidsdk.base.AdHandler
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.velsavio.madsandroidsdk.base.listener.FailureReason
import com.velsavio.madsandroidsdk.base.listener.InitializationFailure
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel

/**
 * A mediation the SDK runs its ads through: it is started once the config is loaded and creates the ads.
 */
abstract class AMediationManager {
    abstract val mediation: String
    /**
     * Null until initialize runs, so an outcome reported before then is only logged.
     */
    private var onInitialized: (() -> Unit)? = null
    private var onFailedToInitialize: ((InitializationFailure) -> Unit)? = null

    /** Starts the mediation with the configured config; answers through one of the two callbacks. */
    fun initialize(context: Context, onInitialized: () -> Unit, onFailedToInitialize: (InitializationFailure) -> Unit) {
        // Stored before mediationInitialize, so a subclass that answers synchronously still finds
        // them; a second initialize replaces them.
        this.onInitialized = onInitialized
        this.onFailedToInitialize = onFailedToInitialize
        mediationInitialize(context)
    }

    protected abstract fun mediationInitialize(context: Context)

    /**
     * Creates one ad; the handler passed in receives all of its events.
     */
    internal abstract fun createAd(adFormat: AdFormat, adUnitId: String, listener: AdHandler): ABaseMediationAd

    fun mediationInitializationSuccess() {
        MediationUtils.log(LogLevel.DEBUG, "MAds SDK - $mediation - Initialized \u2705")
        onInitialized?.invoke()
    }

    fun mediationInitializationFailure(reason: FailureReason, message: String) {
        MediationUtils.log(LogLevel.ERROR, "MAds SDK - $mediation - Failed to Initialize - $message \u274c")
        onFailedToInitialize?.invoke(InitializationFailure(reason, message))
    }
}
