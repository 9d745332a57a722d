package com.velsavio.madsandroidsdk.base.interfaces

/** Marks a banner ad of the standard banner format. */
interface IMediationAdBanner

/** Marks a banner ad of the MREC format. */
interface IMediationAdMREC
