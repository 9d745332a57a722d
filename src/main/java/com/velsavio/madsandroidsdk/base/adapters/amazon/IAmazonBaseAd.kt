/*
 * Common marker type for every Amazon ad the manager returns.
 */
package com.velsavio.madsandroidsdk.base.adapters.amazon

interface IAmazonBaseAd
