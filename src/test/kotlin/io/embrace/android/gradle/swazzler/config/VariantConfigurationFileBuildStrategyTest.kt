/*
 * Checks which embrace-config.json VariantConfigurationFileBuildStrategy picks for the
 * freeDemoRelease variant from the src folders of a fresh Gradle project, and that it refuses
 * invalid configs with the matching PluginErrorMessages text.
 */
package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.TestApps.embraceConfig
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationFileBuildStrategy
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.io.File
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VariantConfigurationFileBuildStrategyTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The variant's own name, its combined flavor, its two product flavors and its build type each
     * name a src folder the strategy may search.
     */
    private val variant = AndroidCompactedVariantData(
        name = "freeDemoRelease",
        flavorName = "freeDemo",
        buildTypeName = "release",
        isBuildTypeDebuggable = false,
        versionName = "2.1",
        productFlavors = listOf("free", "demo")
    )

    /**
     * Writes each entry as src/<folder>/embrace-config.json under a new folder, so calls never
     * share files.
     */
    private fun build(configs: Map<String, String>): VariantConfiguration {
        val dir = tmp.newFolder()
        configs.forEach { (folder, text) ->
            File(dir, "src/$folder/embrace-config.json").apply { parentFile.mkdirs() }.writeText(text)
        }
        // The strategy's nullable result is asserted non-null; a missing file throws instead, as
        // tested below.
        return VariantConfigurationFileBuildStrategy.build(variant, ProjectBuilder.builder().withProjectDir(dir).build().layout.projectDirectory)!!
    }

    @Test
    fun `the variant folder wins, then flavor, product flavors, build type, main`() {
        val order = listOf("freeDemoRelease", "freeDemo", "free", "demo", "release", "main")
        // Each pass drops one more folder from the front of the priority order, so the winner
        // should be order[i].
        for (i in order.indices) {
            // app ids of letters only: the folder's index as a letter
            val configs = order.drop(i).associateWith { embraceConfig(appId = "id" + ('a' + order.indexOf(it))) }
            val config = build(configs)
            // For i = 2, folders free, demo, release and main hold ids idc, idd, ide and idf, and
            // free wins with idc.
            assertEquals(order[i], "id" + ('a' + i), config.appId)
            assertEquals("freeDemoRelease", config.variantName)
            assertEquals("2.1", config.variantVersion)
        }
        // With no config in any folder, a SwazzlerException names the variant.
        val e = assertThrows(SwazzlerException::class.java) { build(emptyMap()) }
        assertTrue(e.message!!.contains("embrace-config.json file was not found for variant=freeDemoRelease"))
    }

    @Test
    fun `a config with an invalid app id or without API token is refused with its message`() {
        mapOf(
            embraceConfig(appId = "ab cd") to PluginErrorMessages.getInvalidAppIdError("ab cd"),
            embraceConfig(apiToken = "") to PluginErrorMessages.getNotSetApiTokenError(),
        ).forEach { (text, message) ->
            val e = assertThrows(IllegalArgumentException::class.java) { build(mapOf("main" to text)) }
            // An app id with a space and an empty API token each throw IllegalArgumentException
            // carrying their own message.
            assertTrue(e.message, e.message!!.contains(message))
        }
    }
}
