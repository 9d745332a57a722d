/*
 * This recognizes a build failure whose message mentions the ironsource mediation SDK package or
 * the phrase "actually defines class", matching either one without regard to case. It then reports
 * the failure by throwing an exception that lists remediation steps and appends the stored stack
 * trace. The known-issue callers shown set originalStacktrace to the failure message before they
 * call performAction.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

class IronSourceIssue : KnownIssueListener() {
    override val name: String = "IronSource Mediation SDK Issue"
    override fun isKnownIssue(failure: String): Boolean {
        // Either match is enough, so an "actually defines class" error raised by any library also
        // triggers this issue.
        return failure.contains("com.ironsource.mediationsdk", ignoreCase = true) || failure.contains(
            "actually defines class",
            ignoreCase = true,
        )
    }

    override fun performAction() {
        // This throws rather than logs, so detecting the issue replaces the original failure with
        // this guidance.
        throw SwazzlerException(
            "Unable to transform all jars correctly. This can be caused by a library defining classes with names that only differ in case (e.g. m.class and M.class). Because of this, the build fails because of duplicated classes.\n" +
                "Please follow any of these suggestions:\n" +
                "\t- set ASM as your default transform api by upgrading acme plugin to version 5.3.0 or greater (Recommended)\n" +
                "\t\tIf you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:\n" +
                "\t\t\tembrace.useAsmTransformApi=false\n" +
                "\t- or add the following configuration to your build.gradle file: (https://docs.example/android/features/build-options/#encodeextractedfilenames-bool)\n" +
                "\t\tswazzler {\n" +
                "\t\t\tencodeExtractedFileNames = true\n" +
                "\t\t}\n" +
                "Stacktrace:\n$originalStacktrace",
        )
    }
}
