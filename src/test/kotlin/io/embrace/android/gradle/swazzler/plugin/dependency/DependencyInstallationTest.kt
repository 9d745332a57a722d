/*
 * Checks which io.embrace SDK modules the plugin adds to an app's implementation configuration.
 * The resolve helper serves each declared library from a temporary Maven folder that holds only a
 * POM, applies the plugin, resolves implementation and returns two views: the dependencies
 * declared on it after the plugin ran, and each resolved library with the modules it was given.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.TestApps
import io.embrace.android.gradle.swazzler.TestApps.embraceConfig
import io.embrace.android.gradle.swazzler.TestApps.writeApp
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import java.io.File
import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DependencyInstallationTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val okHttp = "com.squareup.okhttp3:okhttp"
    private val fcm = "com.google.firebase:firebase-messaging"
    private val compose = "androidx.compose.ui:ui"

    /**
     * Applies the plugin to an app declaring [declared] in `implementation` (libraries served from a
     * local repository of descriptors), resolves it and returns the declared and added dependencies,
     * then each resolved library with the dependencies the metadata rules gave it.
     */
    private fun resolve(vararg declared: String, configure: (Project) -> Unit = {}): Pair<List<String>, Map<String, List<String>>> {
        val repo = tmp.newFolder()
        // Each coordinate must be group:name:version, since the destructuring takes three parts;
        // com.squareup.okhttp3:okhttp:4.12.0 becomes
        // com/squareup/okhttp3/okhttp/4.12.0/okhttp-4.12.0.pom.
        declared.map { it.split(":") }.forEach { (group, name, version) ->
            File(repo, "${group.replace('.', '/')}/$name/$version/$name-$version.pom").apply { parentFile.mkdirs() }.writeText(
                "<project><modelVersion>4.0.0</modelVersion><groupId>$group</groupId><artifactId>$name</artifactId>" +
                    "<version>$version</version><packaging>pom</packaging></project>"
            )
        }
        // The caller's configure runs last, after the repository and the declared dependencies are
        // in place.
        val project = TestApps.project(writeApp(tmp.newFolder(), "src/main/embrace-config.json" to embraceConfig()), configure = {
            it.repositories.maven { maven -> maven.setUrl(repo) }
            declared.forEach { dependency -> it.dependencies.add("implementation", dependency) }
            configure(it)
        })
        val implementation = project.configurations.getByName("implementation")
        // incoming.dependencies also lists what the plugin added. Map keys drop the version, and
        // the values are requested coordinates as written, whether or not they resolved.
        return implementation.incoming.dependencies.map { "${it.group}:${it.name}:${it.version}" } to
            implementation.incoming.resolutionResult.allComponents.associate { component ->
                component.moduleVersion.let { "${it!!.group}:${it.name}" } to component.dependencies.map { it.requested.displayName }
            }
    }

    @Test
    fun `the core SDK and the OkHttp integration are installed for an app using OkHttp`() {
        val (declared, resolved) = resolve("$okHttp:4.12.0")
        // The core SDK is appended after the app's own dependency, and okhttp gets the integration
        // at that SDK's version.
        assertEquals(listOf("$okHttp:4.12.0", "io.embrace:embrace-android-sdk:0.9.0"), declared)
        assertEquals(listOf("io.embrace:embrace-android-okhttp3:0.9.0"), resolved[okHttp])
    }

    @Test
    fun `each integration is added only when its library is present`() {
        val (_, resolved) = resolve("$fcm:24.0.0", "$compose:1.7.0", "io.embrace:embrace-android-sdk:1.2.3")
        // With the core SDK declared at 1.2.3, the integrations follow that version instead of
        // 0.9.0.
        assertEquals(listOf("io.embrace:embrace-android-fcm:1.2.3"), resolved[fcm])
        assertEquals(listOf("io.embrace:embrace-android-compose:1.2.3"), resolved[compose])
        // okhttp is not declared here, so it has no entry at all and the lookup gives null, not an
        // empty list.
        assertEquals(null, resolved[okHttp])
        // OkHttp before 3.3 gets no integration.
        assertEquals(emptyList<String>(), resolve("$okHttp:3.2.0").second[okHttp])
    }

    @Test
    fun `a declared core SDK is kept and the switches turn installation off`() {
        // The declared core SDK is the only entry, so no second copy was added.
        assertEquals(listOf("io.embrace:embrace-android-sdk:1.2.3"), resolve("io.embrace:embrace-android-sdk:1.2.3").first)
        val swazzler = { project: Project -> project.extensions.getByType(SwazzlerExtension::class.java) }
        val noCompose = resolve("$compose:1.7.0", "$okHttp:4.12.0") { swazzler(it).disableComposeDependencyInjection.set(true) }.second
        // Switching off compose injection leaves compose without an integration but okhttp still
        // gets its own.
        assertEquals(listOf(emptyList(), listOf("io.embrace:embrace-android-okhttp3:0.9.0")), listOf(noCompose[compose], noCompose[okHttp]))
        val off = resolve("$okHttp:4.12.0") { swazzler(it).disableDependencyInjection.set(true) }
        // The general switch stops both the added core SDK and the okhttp integration.
        assertEquals(listOf("$okHttp:4.12.0") to listOf<String>(), off.first to off.second[okHttp])
    }
}
