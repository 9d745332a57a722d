/*
 * Enumerates the consent signals a user may have active, with NONE meaning no signal.
 */
package app.privacy

/** A consent signal that is active for the current user; [ConsentResolver] resolves each one per mode. */
enum class ConsentKind {
    NONE,
    COPPA,
    CCPA_OPT_OUT,
    NON_PERSONALIZED,
    GDPR_NO_CONSENT,
}
