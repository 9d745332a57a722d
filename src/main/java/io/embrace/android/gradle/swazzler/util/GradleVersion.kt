/*
 * Wraps Gradle's own version type so plugin code can compare the running Gradle against a fixed
 * set of release constants. Ordering delegates entirely to the wrapped version, and the companion
 * helpers build a fresh CURRENT on each call and compare it with the version passed in. For
 * example, on Gradle 7.5, isAtLeast(GRADLE_7_4) sees a positive comparison and returns true, while
 * isBelow(GRADLE_8_0) returns true.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * A wrapper class around [org.gradle.util.GradleVersion].
 *
 * Nested classes provide wrappers for the specific versions that the plugin checks against.
 */
open class GradleVersion(
    private val gradleVersion: org.gradle.util.GradleVersion
) : Comparable<GradleVersion> {

    companion object {

        @JvmStatic
        fun isAtLeast(version: GradleVersion): Boolean {
            // Zero counts as "at least", so running exactly the given release returns true.
            return CURRENT().compareTo(version) >= 0
        }

        @JvmStatic
        fun isBelow(version: GradleVersion): Boolean {
            return !isAtLeast(version)
        }
    }

    override fun compareTo(other: GradleVersion): Int {
        return gradleVersion.compareTo(other.gradleVersion)
    }

    internal val version: org.gradle.util.GradleVersion
        get() = gradleVersion

    /**
     * A class rather than an object, so each instantiation reads the running Gradle version when
     * it is constructed.
     */
    class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())

    object GRADLE_6_2 : GradleVersion(org.gradle.util.GradleVersion.version("6.2"))

    object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))

    object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))

    object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))

    object GRADLE_7_4 : GradleVersion(org.gradle.util.GradleVersion.version("7.4"))

    object GRADLE_7_6 : GradleVersion(org.gradle.util.GradleVersion.version("7.6"))

    object GRADLE_8_0 : GradleVersion(org.gradle.util.GradleVersion.version("8.0"))
}
