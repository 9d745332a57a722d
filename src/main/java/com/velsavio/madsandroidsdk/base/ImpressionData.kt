/*
 * Revenue of one impression and the currency it is stated in.
 */
package com.velsavio.madsandroidsdk.base

data class ImpressionData(val currency: String, val revenue: Double)
