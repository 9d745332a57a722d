/*
 * Mutable state one ad load carries: its priority, retry count and retry flag.
 */
package com.velsavio.madsandroidsdk.parameters

abstract class AAdLoadParameters {
    var highPriority: Boolean = false
    var retryCounter: Int = 0
    var isRetrying: Boolean = false
}
