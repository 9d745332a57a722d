/*
 * Holds one treatment per user-data field. combine merges two configs field by field with maxOf,
 * which compares enum values by declaration order; for example, MASK against REMOVE gives REMOVE
 * and PASS against MASK gives MASK. Combining configs can therefore only tighten them, and the
 * companion builders give configs with one treatment throughout.
 */
package app.privacy

/**
 * How each user-data field is treated. The constructor defaults are the strictest posture
 * ([FieldTreatment.REMOVE] everywhere), [unrestricted] passes every field and [limited] masks every field.
 *
 * The five fields are, in constructor order, [ipAddress], [location], [clientId], [userInfoAddress] and
 * [deviceId]. A field is passed as it is ([FieldTreatment.PASS]), masked ([FieldTreatment.MASK]) or
 * removed altogether ([FieldTreatment.REMOVE], stricter than MASK).
 */
data class PrivacyConfig(
    val ipAddress: FieldTreatment = FieldTreatment.REMOVE,
    val location: FieldTreatment = FieldTreatment.REMOVE,
    val clientId: FieldTreatment = FieldTreatment.REMOVE,
    val userInfoAddress: FieldTreatment = FieldTreatment.REMOVE,
    val deviceId: FieldTreatment = FieldTreatment.REMOVE,
) {

    /** Declared from the least to the most strict: [combine] ranks treatments by this order. */
    enum class FieldTreatment { PASS, MASK, REMOVE }

    /** Field by field, the stricter treatment of the two, so [unrestricted] changes nothing. */
    fun combine(other: PrivacyConfig): PrivacyConfig = PrivacyConfig(
        maxOf(ipAddress, other.ipAddress),
        maxOf(location, other.location),
        maxOf(clientId, other.clientId),
        maxOf(userInfoAddress, other.userInfoAddress),
        maxOf(deviceId, other.deviceId),
    )

    /**
     * JvmStatic lets Java callers reach unrestricted and limited directly on PrivacyConfig.
     */
    companion object {
        @JvmStatic
        fun unrestricted(): PrivacyConfig = all(FieldTreatment.PASS)

        @JvmStatic
        fun limited(): PrivacyConfig = all(FieldTreatment.MASK)

        // Applies the same treatment to all five fields, passed in constructor order.
        private fun all(t: FieldTreatment) = PrivacyConfig(t, t, t, t, t)
    }
}
