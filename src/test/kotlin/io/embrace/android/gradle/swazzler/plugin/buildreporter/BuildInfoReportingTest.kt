/*
 * Checks that the plugin sends build data to its backend only when the build finishes, and sends
 * nothing when collection is switched off. The build helper points embrace.baseUrl at a
 * BackendStandIn that saves each request body under store, reads the debug build id, finishes the
 * build with chosen task outcomes, then parses the JSON found in the static and dynamic folders.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.TestApps
import io.embrace.android.gradle.swazzler.TestApps.embraceConfig
import io.embrace.android.gradle.swazzler.TestApps.embraceInternal
import io.embrace.android.gradle.swazzler.TestApps.writeApp
import io.embrace.android.gradle.swazzler.report.finishBuild
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.embrace.BackendStandIn

class BuildInfoReportingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy because TemporaryFolder only creates its root when the rule runs before a test, and
     * newFolder throws before that.
     */
    private val store by lazy { tmp.newFolder("backend") }

    /**
     * Builds an app with [properties] against the stand-in, finishes the build after the given
     * task events, and returns the debug variant's build id and the JSON the stand-in received
     * per endpoint folder.
     */
    private fun build(properties: String, tasks: Map<String, String?>): Pair<String, Map<String, List<JsonObject>>> =
        BackendStandIn(store, emptyMap()).use { backend ->
            val app = writeApp(
                tmp.newFolder(),
                "src/main/embrace-config.json" to embraceConfig(),
                "gradle.properties" to "embrace.baseUrl=${backend.baseUrl}\n$properties"
            )
            val project = TestApps.project(app)
            // Read before the build ends, as the plugin's tasks do.
            val buildId = project.embraceInternal.variants.getByName("debug").buildId.get()
            // finishBuild returns the errors raised at the build's end; both tests expect none,
            // even the first, whose compileDebugJavaWithJavac fails.
            assertEquals(emptyList<Throwable>(), finishBuild(project, tasks))
            buildId to
                listOf("static_build_data", "dynamic_build_data").associateWith { folder ->
                    File(store, folder).listFiles().orEmpty().map { JsonParser.parseString(it.readText()).asJsonObject }
                }
        }

    @Test
    fun `static data and task checkpoints reach the backend at the end of the build`() {
        // In the task map a null value is a task that succeeded and a string is the failure text
        // of one that failed.
        val (buildId, received) = build(
            "",
            mapOf("injectEmbraceResourcesDebug" to null, "transformDebugClassesWithAsm" to null, "compileDebugJavaWithJavac" to "boom")
        )
        val staticData = received.getValue("static_build_data").single()
        // Static data names the variant in lower case, "debug", while the dynamic data below uses
        // "Debug".
        val debug = staticData["apks"].asJsonArray.map { it.asJsonObject }.single { it["vn"].asString == "debug" }
        assertEquals(TestApps.APP_ID, debug["aid"].asString)
        assertEquals(buildId, debug["bid"].asString)
        assertTrue(staticData["cpr"].asBoolean)

        val dynamicData = received.getValue("dynamic_build_data").single()
        assertEquals(staticData["id"], dynamicData["id"])
        assertTrue(dynamicData["bf"].asBoolean)
        // Flattens each variant's tasks into "variant:task" strings: injectEmbraceResourcesDebug
        // appears as injectEmbraceResources under Debug, the ASM transform keeps its full name,
        // and compileDebugJavaWithJavac is left out.
        val tasks = dynamicData["v"].asJsonArray.flatMap { variant ->
            variant.asJsonObject["t"].asJsonArray.map { "${variant.asJsonObject["vn"].asString}:${it.asJsonObject["tn"].asString}" }
        }
        // Only the plugin's tasks and the ASM transforms are tracked, each under its variant.
        assertEquals(listOf("Debug:injectEmbraceResources", "Debug:transformDebugClassesWithAsm"), tasks)
    }

    @Test
    fun `nothing is sent when build data collection is disabled`() {
        val (_, received) = build("embrace.disableCollectBuildData=true", mapOf("injectEmbraceResourcesDebug" to null))
        // associateWith keeps the order of the folder list, so the values are static then dynamic,
        // and both must be empty.
        assertEquals(listOf(emptyList<JsonObject>(), emptyList()), received.values.toList())
    }
}
