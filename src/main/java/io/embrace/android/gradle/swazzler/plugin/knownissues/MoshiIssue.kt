package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * This exception can occur when using old AGP versions.
 *
 * A not-latest version of AGP can fail when trying to transform a multi-jar format like Moshi does.
 * A solution for this issue is:
 * - Use the latest AGP version
 */
class MoshiIssue : KnownIssueListener() {
    override val name: String = "Moshi MultiRelease-jar Issue"

    /**
     * Matches messages produced when bytecode tooling meets class files or records newer than it
     * supports.
     */
    override fun isKnownIssue(failure: String): Boolean = failure.contains("Unsupported class file major version", ignoreCase = true) ||
        failure.contains("Record requires ASM", ignoreCase = true)

    /**
     * Always throws, replacing the generic failure with upgrade advice plus the captured failure
     * text.
     */
    override fun performAction() {
        throw SwazzlerException(
            "AGP was unable to transform all jars correctly. This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.\n" +
                "Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905\n" +
                "Please follow any of these suggestions:\n" +
                "\t- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes\n" +
                "\t- find any library that usees multi-release JARs and downgrade it to an older version if possible\n" +
                "Stacktrace:\n$originalStacktrace",
        )
    }
}
