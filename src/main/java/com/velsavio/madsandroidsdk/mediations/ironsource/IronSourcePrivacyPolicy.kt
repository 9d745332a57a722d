/*
 * Writes LevelPlay metadata keys for children's privacy. is_child_directed is always written,
 * carrying the flag as the string "true" or "false". Only when protection is on does the code also
 * opt out of the device ID, optionally add the family self-certification key, and apply the
 * regulation-specific entries. When the flag is false, none of the keys written under protection
 * are reset here.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicy
import com.velsavio.madsandroidsdk.privacy.DataProtectionPolicyGDPR
import com.velsavio.madsandroidsdk.utils.MediationUtils
import com.velsavio.oneringandroid.logger.LogLevel
import com.unity3d.mediation.LevelPlay

/**
 * Never instantiated; all of its behaviour sits in the companion object.
 */
internal abstract class IronSourcePrivacyPolicy  {
    companion object {
        fun applyChildPrivacyMetaData(childrenPrivacyProtection: Boolean, dataProtection: DataProtectionPolicy) {
            LevelPlay.setMetaData("is_child_directed", childrenPrivacyProtection.toString())
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - IronSource - Setting Metadata - Key: is_child_directed - Value:  $childrenPrivacyProtection")
            if (childrenPrivacyProtection) {
                LevelPlay.setMetaData("is_deviceid_optout", "true")
                MediationUtils.log(LogLevel.DEBUG, "MAds SDK - IronSource - Setting Metadata - Key: is_deviceid_optout - Value:  true")
                if (dataProtection.ironSourceGoogleFamilySDKEnabled) {
                    LevelPlay.setMetaData("Google_Family_Self_Certified_SDKS", "true")
                    MediationUtils.log(LogLevel.DEBUG, "MAds SDK - IronSource - Setting Metadata - Key: Google_Family_Self_Certified_SDKS - Value:  true")
                }
                // Only the entries of the active regulation (plus those for all regulations) are applied
                val metaDataList = if (dataProtection is DataProtectionPolicyGDPR) {
                    // A GDPR policy selects the entries scoped to GDPR or to all regulations.
                    MetaDataEntry.entries.filter { it.scope == RegulationScope.ALL || it.scope == RegulationScope.GDPR }
                } else {
                    // Any other policy type, not only COPPA, gets the entries scoped to COPPA or
                    // to all regulations.
                    MetaDataEntry.entries.filter { it.scope == RegulationScope.ALL || it.scope == RegulationScope.COPPA }
                }
                metaDataList.forEach {
                    LevelPlay.setMetaData(it.key, it.value)
                    MediationUtils.log(LogLevel.DEBUG, "MAds SDK - IronSource - Setting Metadata - Key: ${it.key} - Value:  ${it.value}")
                }
            }
            // Logged whether protection is on or off, after all the metadata has been set.
            MediationUtils.log(LogLevel.DEBUG, "MAds SDK - IronSource - Children Privacy Protection Policy - Enabled: $childrenPrivacyProtection")
        }
    }
}
