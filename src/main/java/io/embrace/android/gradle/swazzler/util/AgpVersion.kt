/*
 * Comparison goes through the version property, which CURRENT overrides to read the running AGP,
 * so isAtLeast compares the running AGP against the fixed constants.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * The version of the Android Gradle plugin running the build, modelled like [GradleVersion].
 *
 * It is read reflectively from `com.android.Version.ANDROID_GRADLE_PLUGIN_VERSION`, so no AGP is
 * needed at compile time.
 */
open class AgpVersion(
    private val versionText: String
) : Comparable<AgpVersion> {

    open val version: Version
        get() = Version(versionText)

    companion object {
        // Reads CURRENT again on each call; Class.forName throws if AGP is not on the classpath.
        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean = CURRENT >= version
    }

    override fun compareTo(other: AgpVersion): Int = version.compareTo(other.version)

    /**
     * A dotted version such as 7.2.0 or 8.1.0-alpha01; numeric parts compare as numbers and a
     * pre-release suffix sorts before the release.
     */
    class Version(private val text: String) : Comparable<Version> {
        // Only the text before the first dash is split, and a part that is not a number counts as
        // 0.
        private val numbers = text.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        // Empty when there is no dash; 8.1.0-alpha01 gives [8, 1, 0] and alpha01.
        private val suffix = text.substringAfter('-', "")

        override fun compareTo(other: Version): Int {
            // Missing parts count as 0, so 7.2 equals 7.2.0, and 7.1.0 compared with 7.2.0 returns
            // -1.
            for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
                val diff = numbers.getOrElse(i) { 0 } - other.numbers.getOrElse(i) { 0 }
                if (diff != 0) return diff
            }
            // A release sorts after any pre-release with the same numbers; two suffixes compare as
            // text, so alpha01 sorts before beta01.
            return when {
                suffix == other.suffix -> 0
                suffix.isEmpty() -> 1
                other.suffix.isEmpty() -> -1
                else -> suffix.compareTo(other.suffix)
            }
        }

        override fun toString(): String = text
    }

    /**
     * Read each time it is used, so a change of the running AGP (as in a test) is seen.
     */
    object CURRENT : AgpVersion("0") {
        override val version: Version
            get() = Version(
                Class.forName("com.android.Version").getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
            )
    }

    object AGP_4_2_2 : AgpVersion("4.2.2")

    object AGP_7_1_0 : AgpVersion("7.1.0")

    object AGP_7_2_0 : AgpVersion("7.2.0")

    object AGP_8_0_0 : AgpVersion("8.0.0")
}
