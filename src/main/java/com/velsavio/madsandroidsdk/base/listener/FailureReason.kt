/*
 * Why SDK initialization failed; the reason is carried by InitializationFailure.
 */
package com.velsavio.madsandroidsdk.base.listener

enum class FailureReason {
    LiveOpsConfigurationUnavailable, InvalidAppKey, MediationInitializationFailure
}
