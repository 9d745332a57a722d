/*
 * Reason and message handed to the initialization failure callback.
 */
package com.velsavio.madsandroidsdk.base.listener

data class InitializationFailure(val reason: FailureReason, val message: String)
