/*
 * The data protection settings the SDK can apply; do-not-sell is the only one.
 */
package com.velsavio.madsandroidsdk.privacy

/**
 * The kinds of data protection the SDK sets on the networks.
 */
enum class DataProtection {
    DoNotSell
}
