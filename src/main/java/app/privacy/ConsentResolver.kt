/*
 * Maps a restriction mode and a list of consent kinds to one PrivacyConfig. merge is the only
 * public entry point. It substitutes NONE for an empty list and sends each kind through forKind,
 * which dispatches to a per-kind builder that picks a config by mode. It then folds the results
 * with combine, starting from unrestricted(). The object holds no state, so calls need no
 * particular order.
 */
package app.privacy

/**
 * Turns a [RestrictionMode] and the list of active [ConsentKind]s into a single effective
 * [PrivacyConfig].
 */
object ConsentResolver {

    /** The posture for a single [mode] + [kind] pair. */
    private fun forKind(mode: RestrictionMode, kind: ConsentKind): PrivacyConfig {
        // The when is an expression over an enum with no else branch, so adding a ConsentKind
        // entry stops compilation until it gets a branch here.
        return when (kind) {
            ConsentKind.NONE -> noneConfig()
            ConsentKind.COPPA -> coppaConfig(mode)
            ConsentKind.CCPA_OPT_OUT -> ccpaOptOutConfig(mode)
            ConsentKind.NON_PERSONALIZED -> nonPersonalizedConfig(mode)
            ConsentKind.GDPR_NO_CONSENT -> gdprNoConsentConfig(mode)
        }
    }

    private fun noneConfig(): PrivacyConfig = PrivacyConfig.unrestricted()

    // Every mode resolves to the same posture here.
    private fun ccpaOptOutConfig(mode: RestrictionMode): PrivacyConfig = when (mode) {
        RestrictionMode.STRICT -> PrivacyConfig.unrestricted()
        RestrictionMode.MODERATE -> PrivacyConfig.unrestricted()
        RestrictionMode.OPEN -> PrivacyConfig.unrestricted()
    }

    private fun coppaConfig(mode: RestrictionMode): PrivacyConfig = when (mode) {
        // COPPA's STRICT branch is the only one that calls the no-argument constructor, so its
        // posture depends entirely on PrivacyConfig's defaults.
        RestrictionMode.STRICT -> PrivacyConfig()
        RestrictionMode.MODERATE -> PrivacyConfig.limited()
        RestrictionMode.OPEN -> PrivacyConfig.unrestricted()
    }

    private fun gdprNoConsentConfig(mode: RestrictionMode): PrivacyConfig = when (mode) {
        RestrictionMode.STRICT -> PrivacyConfig(
            location = PrivacyConfig.FieldTreatment.PASS,
            clientId = PrivacyConfig.FieldTreatment.PASS,
            userInfoAddress = PrivacyConfig.FieldTreatment.PASS,
        )
        // These positional arguments bind in PrivacyConfig's constructor order, so reordering its
        // parameters silently changes this posture.
        RestrictionMode.MODERATE -> PrivacyConfig(
            PrivacyConfig.FieldTreatment.MASK, PrivacyConfig.FieldTreatment.PASS,
            PrivacyConfig.FieldTreatment.PASS, PrivacyConfig.FieldTreatment.PASS,
            PrivacyConfig.FieldTreatment.MASK,
        )
        RestrictionMode.OPEN -> PrivacyConfig.unrestricted()
    }

    /**
     * This builds the same values as gdprNoConsentConfig for every mode, but editing one does not
     * change the other.
     */
    private fun nonPersonalizedConfig(mode: RestrictionMode): PrivacyConfig = when (mode) {
        RestrictionMode.STRICT -> PrivacyConfig(
            location = PrivacyConfig.FieldTreatment.PASS,
            clientId = PrivacyConfig.FieldTreatment.PASS,
            userInfoAddress = PrivacyConfig.FieldTreatment.PASS,
        )
        RestrictionMode.MODERATE -> PrivacyConfig(
            PrivacyConfig.FieldTreatment.MASK, PrivacyConfig.FieldTreatment.PASS,
            PrivacyConfig.FieldTreatment.PASS, PrivacyConfig.FieldTreatment.PASS,
            PrivacyConfig.FieldTreatment.MASK,
        )
        RestrictionMode.OPEN -> PrivacyConfig.unrestricted()
    }

    /**
     * Resolves each of [kinds] for [privacyRestrictionMode] and combines the results, starting from
     * [PrivacyConfig.unrestricted]. An empty list is treated as a single [ConsentKind.NONE].
     */
    @JvmStatic
    fun merge(privacyRestrictionMode: RestrictionMode, kinds: List<ConsentKind>): PrivacyConfig {
        // For an empty list, NONE resolves to unrestricted(), so merge returns
        // unrestricted().combine(unrestricted()).
        val effectiveKinds = kinds.ifEmpty { listOf(ConsentKind.NONE) }
        val resolved = effectiveKinds.map { forKind(privacyRestrictionMode, it) }
        // Duplicate kinds are each combined again, and the list order sets the order of combine
        // calls.
        return resolved.fold(PrivacyConfig.unrestricted()) { a, b -> a.combine(b) }
    }
}
