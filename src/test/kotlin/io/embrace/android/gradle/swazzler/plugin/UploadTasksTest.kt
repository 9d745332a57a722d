/*
 * Builds the upload example app against a BackendStandIn that keeps uploads under a temporary
 * store folder. Each test runs tasks one by one and checks what lands in the store and what the
 * tasks write into the project. start creates the backend with APP_ID mapped to a token and
 * remembers it, so stop can close it after each test. Stored paths run type/app id/build id, so
 * tests read the release build id from the variant before looking files up.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonParser
import io.embrace.android.gradle.swazzler.TestApps.embraceInternal
import io.embrace.android.gradle.swazzler.tasks.buildUploadApp
import io.embrace.android.gradle.swazzler.tasks.runTask
import io.embrace.android.gradle.swazzler.tasks.uploadTasksInOrder
import java.io.File
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.apache.commons.codec.digest.DigestUtils
import org.gradle.api.Project
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.embrace.BackendStandIn

/**
 * The release variant's tasks of examples/apps/upload-app, each run through its own class against
 * the backend stand-in.
 */
class UploadTasksTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A relative path, resolved against the working directory the tests run in.
     */
    private val appDir = File("examples/apps/upload-app")
    /**
     * Lazy, because field initializers run before the rule creates the temporary folder and
     * newFolder would fail that early.
     */
    private val store by lazy { tmp.newFolder("store") }
    /**
     * Kept so that stop closes whichever backend the test started; it is null if none was started.
     */
    private var backend: BackendStandIn? = null

    private fun start(token: String = TOKEN): BackendStandIn =
        BackendStandIn(store, mapOf(APP_ID to token)).also { backend = it }

    @After
    fun stop() {
        backend?.close()
    }

    /**
     * Runs the named tasks through runTask in the order given.
     */
    private fun Project.run(vararg names: String) = names.forEach { runTask(tasks.getByName(it)) }

    private fun stored(path: String) = File(store, path)

    @Test
    fun `resource injection writes the variant's build info`() {
        val project = buildUploadApp(appDir, start().baseUrl)
        project.run("injectEmbraceResourcesRelease")
        val xml = project.file("build/generated/res/embrace/injectEmbraceResourcesRelease/values/build_info.xml").readText()
        val buildId = project.embraceInternal.variants.getByName("release").buildId.get()
        // Each fragment includes the element's closing > and the following <, so a value only
        // matches in full.
        for (value in listOf("emb_app_id\">$APP_ID<", "emb_ndk_enabled\">true<", "emb_build_type\">release<", "emb_build_id\">$buildId<")) {
            assertTrue(xml, value in xml)
        }
        // emb_sdk_config holds Base64-encoded JSON; once decoded, its session.max_session_seconds
        // must be 60.
        val sdkConfig = Regex("emb_sdk_config\">([^<]+)<").find(xml)!!.groupValues[1]
        assertEquals(60, JsonParser.parseString(String(Base64.getDecoder().decode(sdkConfig)))
            .asJsonObject["session"].asJsonObject["max_session_seconds"].asInt)
    }

    @Test
    fun `mapping, source map and IL2CPP maps reach the stand-in after their tasks, in dependency order`() {
        val project = buildUploadApp(appDir, start().baseUrl)
        // The order is checked before anything runs: compression comes before the mapping upload,
        // and the NDK upload comes before IL2CPP compression.
        val order = uploadTasksInOrder(project).map { it.name }
        assertTrue(order.indexOf("deobfuscationMappingCompressionTaskRelease") < order.indexOf("deobfuscationMappingUploadTaskRelease"))
        assertTrue(order.indexOf("ndkUploadTaskRelease") < order.indexOf("il2cppMethodMapCompressionTaskRelease"))
        order.forEach { runTask(project.tasks.getByName(it)) }

        val buildId = project.embraceInternal.variants.getByName("release").buildId.get()
        val mapping = stored("proguard/$APP_ID/$buildId/mapping.txt.zst")
        // The mapping is stored zstd-compressed and must decompress to the app's mapping.txt.
        assertEquals(File(appDir, "build/outputs/mapping/release/mapping.txt").readText(), unzstd(mapping))

        // The source map is stored as gzip JSON whose bundle field holds the whole
        // index.android.bundle text.
        val sourcemap = JsonParser.parseString(GZIPInputStream(stored("source_map/$APP_ID/$buildId/sourcemap.json").inputStream())
            .reader().readText()).asJsonObject
        assertEquals(File(appDir, "build/generated/assets/react/release/index.android.bundle").readText(), sourcemap["bundle"].asString)

        val il2cppDir = "unityLibrary/src/main/il2cppOutputProject/Source/il2cppOutput/Symbols"
        assertEquals(File(appDir, "$il2cppDir/MethodMap.tsv").readText(), unzstd(stored("unity_il2cpp/$APP_ID/$buildId/MethodMap.tsv.zst")))
        // The line number mappings are not fetched from the store; they are written compressed
        // into the app's own assets.
        assertEquals(File(appDir, "$il2cppDir/LineNumberMappings.json").readText(), unzstd(project.file("src/main/assets/LineNumberMappings.json.zst")))
    }

    @Test
    fun `the NDK handshake asks only for the symbols the stand-in lacks, and the symbol map becomes a resource`() {
        val known = File(appDir, "symbols/arm64-v8a/libnative.so")
        // Seeds the store with the arm64-v8a libnative.so under its SHA-1 name before the backend
        // starts.
        stored("ndk/$APP_ID/${DigestUtils.sha1Hex(known.readBytes())}.so").apply { parentFile.mkdirs() }.writeBytes(known.readBytes())
        val backend = start()
        val project = buildUploadApp(appDir, backend.baseUrl)
        project.run("ndkUploadTaskRelease")
        val handshake = backend.received.single { it.startsWith("NDK_HANDSHAKE") }
        // libnative.so is still asked for under armeabi-v7a, and only the seeded arm64-v8a copy is
        // left out.
        assertTrue(handshake, handshake.endsWith("asked={arm64-v8a=[libhelper.so], armeabi-v7a=[libnative.so]}"))
        assertEquals(2, backend.received.count { it.startsWith("NDK ") })
        // One seeded file plus the two uploads leaves three files in the store.
        assertEquals(3, stored("ndk/$APP_ID").list()!!.size)

        val xml = project.file("build/generated/res/embrace/ndkUploadTaskRelease/values/ndk_symbols.xml").readText()
        // The resource value is Base64-encoded JSON that maps each ABI to its library names and
        // their SHA-1 hashes.
        val map = String(Base64.getDecoder().decode(Regex("emb_ndk_symbols\"[^>]*>([^<]+)<").find(xml)!!.groupValues[1]))
        assertEquals(DigestUtils.sha1Hex(known.readBytes()), JsonParser.parseString(map).asJsonObject["arm64-v8a"].asJsonObject["libnative.so"].asString)

        // A second build of the same symbols has nothing left to send.
        buildUploadApp(appDir, backend.baseUrl).run("ndkUploadTaskRelease")
        assertTrue(backend.received.last(), backend.received.last().endsWith("asked={}"))
    }

    @Test
    fun `tasks skip a debuggable variant, absent symbols, and the IL2CPP upload unless enabled`() {
        val backend = start()
        val debuggable = buildUploadApp(appDir, backend.baseUrl, debuggable = true)
        // In a debuggable variant the source map generator writes no sourcemap.json.
        debuggable.run("embraceRNSourcemapGeneratorForRelease")
        assertFalse(debuggable.file("build/outputs/embrace/react/release/sourcemap.json").exists())

        val noSymbols = tmp.newFolder("app-without-symbols")
        appDir.copyRecursively(noSymbols)
        File(noSymbols, "symbols").deleteRecursively()
        // With the symbols deleted and embrace.disableCollectBuildData set, the NDK task runs
        // without sending any request at all.
        File(noSymbols, "gradle.properties").writeText("embrace.disableCollectBuildData=true\n")
        val project = buildUploadApp(noSymbols, backend.baseUrl)
        project.run("ndkUploadTaskRelease")
        // No il2cpp task is registered unless the IL2CPP upload is enabled.
        assertTrue(project.tasks.names.none { it.startsWith("il2cpp") })
        assertEquals(emptyList<String>(), backend.received)
    }

    @Test
    fun `an upload the stand-in refuses fails the NDK task with its error`() {
        // The backend knows APP_ID only under another token, so it refuses the upload.
        val project = buildUploadApp(appDir, start(token = "another-token").baseUrl)
        try {
            project.run("ndkUploadTaskRelease")
            fail("the task went on")
        } catch (e: TaskException) {
            assertTrue(e.message, e.message!!.contains(APP_ID))
            // The error names the app id but must not contain the token the task sent.
            assertFalse(e.message, e.message!!.contains(TOKEN))
        }
    }

    private fun unzstd(file: File) = ZstdInputStream(file.inputStream()).reader().readText()

    /**
     * APP_ID is the key the backend is started with, and TOKEN is its default token unless start
     * is given another.
     */
    private companion object {
        const val APP_ID = "aB3dE"
        const val TOKEN = "0123456789abcdef0123456789abcdef"
    }
}
