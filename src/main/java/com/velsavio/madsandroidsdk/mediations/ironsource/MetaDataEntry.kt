/*
 * Each entry pairs a network's metadata key with the value that flags a child user, and its scope
 * names the regulation it goes with: four entries are ALL, AdMob_TFUA is the only GDPR one and the
 * other six are COPPA.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

/**
 * LevelPlay metadata that marks a child-directed user for each mediated network.
 */
enum class MetaDataEntry(val key: String, val value: String, val scope: RegulationScope) {
    AdMobMaxContentRating("AdMob_MaxContentRating", "G", RegulationScope.ALL),
    MetaMixedAudience("Meta_Mixed_Audience", "true", RegulationScope.ALL),
    DTExchangeIsChild("DT_IsChild", "true", RegulationScope.ALL),
    InMobiAgeRestricted("InMobi_AgeRestricted", "true", RegulationScope.ALL),
    AdMobUnderAgeOfConsent("AdMob_TFUA", "true", RegulationScope.GDPR),
    AdMobChildDirected("AdMob_TFCD", "true", RegulationScope.COPPA),
    UnityAdsCoppa("UnityAds_coppa", "true", RegulationScope.COPPA),
    ChartboostCoppa("Chartboost_Coppa", "true", RegulationScope.COPPA),
    MintegralCoppa("Mintegral_COPPA", "true", RegulationScope.COPPA),
    /**
     * Pangle takes 1 where the others take true.
     */
    PangleCoppa("Pangle_COPPA", "1", RegulationScope.COPPA),
    VungleCoppa("Vungle_coppa", "true", RegulationScope.COPPA)
}
