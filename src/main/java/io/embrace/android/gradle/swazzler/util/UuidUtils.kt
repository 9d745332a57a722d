/*
 * Builds a random UUID as 32 upper-case hex characters with the dashes removed, for callers that
 * need a compact identifier.
 */
package io.embrace.android.gradle.swazzler.util

import java.util.UUID

object UuidUtils {
    /**
     * A random UUID in upper case without dashes, e.g. 3F2504E04F8941D39A0C0305E82C3301.
     */
    @JvmStatic
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString().replace("-", "").uppercase()
}
