/*
 * Checks that a known-issue build service turns task failure texts matching its registered issue
 * types into a SwazzlerException raised when the build finishes. The errors helper registers one
 * type on a fresh ProjectBuilder project, finishes the build with one passing task and one failing
 * task per text, and returns the cause of each failure.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService.KnownIssueType
import io.embrace.android.gradle.swazzler.report.finishBuild
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class KnownIssuesTest {

    private val ironSource = "java.lang.NoClassDefFoundError: com.ironsource.mediationsdk.a (wrong name: com.ironsource.mediationsdk.A)"
    private val caseClash = "class file x/b.class actually defines class x.B"
    private val moshi = "Unsupported class file major version 65"

    /**
     * The errors (Gradle's failures to stop a service, caused by the plugin's) a build with the
     * [type] known issue registered ends with, after one failing task per failure text.
     */
    private fun errors(type: KnownIssueType, vararg failures: String): List<Throwable> {
        val project = ProjectBuilder.builder().build()
        project.registerKnownIssueBuildService(type)
        // For errors(IRONSOURCE, ironSource) the map is compileDebugJavaWithJavac to null plus
        // task0 to the ironSource text.
        val tasks = mapOf("compileDebugJavaWithJavac" to null) + failures.mapIndexed { i, failure -> "task$i" to failure }
        return finishBuild(project, tasks).map { it.cause!! }
    }

    @Test
    fun `a failure matching the IronSource issue fails the build at its end with the remediation text`() {
        val error = errors(KnownIssueType.IRONSOURCE, ironSource).single()
        assertTrue(error is SwazzlerException)
        assertTrue(error.message!!.contains("encodeExtractedFileNames = true"))
        assertTrue(error.message!!.endsWith("Stacktrace:\n$ironSource"))
    }

    @Test
    fun `each issue matches its own failures only`() {
        // IRONSOURCE also matches the caseClash text, but answers it with a different remediation
        // than for its NoClassDefFoundError text.
        assertTrue(errors(KnownIssueType.IRONSOURCE, caseClash).single().message!!.contains("embrace.useAsmTransformApi=false"))
        assertTrue(errors(KnownIssueType.MOSHI, "Record requires ASM8").single().message!!.contains("multi-release JARs"))
        assertTrue(errors(KnownIssueType.MOSHI, moshi).single().message!!.endsWith(moshi))
        // Two failures matching neither pattern give no error at all, and a type with no failing
        // task gives none either.
        assertEquals(emptyList<Throwable>(), errors(KnownIssueType.IRONSOURCE, moshi, "Compilation failed"))
        assertEquals(emptyList<Throwable>(), errors(KnownIssueType.MOSHI, ironSource))
        assertEquals(emptyList<Throwable>(), errors(KnownIssueType.IRONSOURCE))
    }

    @Test
    fun `a second registration adds its type to the shared service`() {
        val project = ProjectBuilder.builder().build()
        project.registerKnownIssueBuildService(KnownIssueType.IRONSOURCE)
        project.registerKnownIssueBuildService(KnownIssueType.MOSHI)
        // Only IRONSOURCE was registered first, yet the moshi text is matched, so the second call
        // added MOSHI to the service already registered.
        assertTrue(finishBuild(project, mapOf("task0" to moshi)).single().cause!!.message!!.endsWith(moshi))
    }
}
