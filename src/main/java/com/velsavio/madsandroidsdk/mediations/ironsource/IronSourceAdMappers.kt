/*
 * Helpers shared by the IronSource classes that turn LevelPlay ad info and errors into this SDK's
 * MediationAdInfo and error text.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.base.interfaces.ABaseMediationAd
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

fun createMediationAdInfo(baseAd: ABaseMediationAd, info: LevelPlayAdInfo?): MediationAdInfo {
	// A null info keeps only the base ad, with null network and unit name.
	return MediationAdInfo(baseAd, info?.adNetwork, info?.adUnitName)
}

fun formatError(error: LevelPlayAdError) = "${error.errorCode} - ${error.errorMessage}"
