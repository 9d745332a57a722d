/*
 * Checks how ConsentResolver.merge turns a restriction mode and a list of consent kinds into one
 * PrivacyConfig, and how RestrictionMode.fromLevel matches levels.
 */
package app.privacy

import app.privacy.PrivacyConfig.FieldTreatment.MASK
import app.privacy.PrivacyConfig.FieldTreatment.PASS
import app.privacy.PrivacyConfig.FieldTreatment.REMOVE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConsentResolverTest {

    @Test
    fun mergeResolvesEachKindAndKeepsTheStricterTreatment() {
        val merged = ConsentResolver.merge(RestrictionMode.MODERATE, listOf(ConsentKind.GDPR_NO_CONSENT, ConsentKind.NONE))
        // Under MODERATE, GDPR_NO_CONSENT together with NONE merges to MASK in the first and last
        // fields and PASS in the other three.
        assertEquals(PrivacyConfig(MASK, PASS, PASS, PASS, MASK), merged)
    }

    @Test
    fun emptyListIsUnrestricted() {
        // Across all three modes an empty list gives the unrestricted config, so the mode alone
        // restricts nothing.
        RestrictionMode.entries.forEach {
            assertEquals(PrivacyConfig.unrestricted(), ConsentResolver.merge(it, emptyList()))
        }
    }

    @Test
    fun eachModeGivesItsOwnPosture() {
        val coppa = RestrictionMode.entries.map { ConsentResolver.merge(it, listOf(ConsentKind.COPPA)) }
        // map follows entry order, so the three modes turn COPPA into the default config,
        // limited() and unrestricted(), in that order.
        assertEquals(listOf(PrivacyConfig(), PrivacyConfig.limited(), PrivacyConfig.unrestricted()), coppa)
        assertEquals(
            PrivacyConfig(REMOVE, PASS, PASS, PASS, REMOVE),
            ConsentResolver.merge(RestrictionMode.STRICT, listOf(ConsentKind.NON_PERSONALIZED)),
        )
        // CCPA_OPT_OUT leaves the config unrestricted in every mode.
        RestrictionMode.entries.forEach {
            assertEquals(PrivacyConfig.unrestricted(), ConsentResolver.merge(it, listOf(ConsentKind.CCPA_OPT_OUT)))
        }
    }

    @Test
    fun fromLevelMatchesTheLevelOnly() {
        assertEquals(RestrictionMode.OPEN, RestrictionMode.fromLevel(2))
        // Only an exact level matches: 2 gives OPEN, while 3 and null match no mode and give null.
        assertNull(RestrictionMode.fromLevel(3))
        assertNull(RestrictionMode.fromLevel(null))
    }
}
