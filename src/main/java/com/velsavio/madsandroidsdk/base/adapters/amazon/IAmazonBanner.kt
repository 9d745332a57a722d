/*
 * Marks the Amazon ads of the banner kind among Amazon ads.
 */
package com.velsavio.madsandroidsdk.base.adapters.amazon

interface IAmazonBanner : IAmazonBaseAd
