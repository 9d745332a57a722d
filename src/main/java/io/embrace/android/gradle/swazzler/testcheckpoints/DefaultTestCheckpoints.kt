/*
 * Records test checkpoint values in a map and rewrites the whole map as JSON to
 * test_checkpoints.txt in the root project directory after every change. setProperty stores one
 * string under a key, replacing any earlier value. addPropertyItem appends to a list kept under
 * the key. Write failures are logged and swallowed, and the in-memory map stays intact.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.file.Directory
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer

/**
 * The default implementation of [SwazzlerTestCheckPoints] that dumps data to disk.
 */
class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {
    companion object {
        const val FILE_NAME = "test_checkpoints.txt"
    }

    @VisibleForTesting
    val results: MutableMap<String, Any> = mutableMapOf()

    private val outputFile: File = File(rootProjectDir.asFile, FILE_NAME)

    override fun setProperty(key: String, value: String) {
        results[key] = value
        persist()
    }

    override fun addPropertyItem(key: String, value: String) {
        // A key used here must not also be set with setProperty, since the stored value is cast to
        // a list.
        results.computeIfAbsent(key) { mutableListOf<String>() }.let {
            @Suppress("UNCHECKED_CAST")
            (it as MutableList<String>).add(value)
            persist()
        }
    }

    private fun persist() {
        DiskWritter.write(results, outputFile)
    }

    object DiskWritter {
        fun write(info: Map<String, Any>, outputFile: File) {
            // For setProperty("a","x"), then addPropertyItem("b","y") and
            // addPropertyItem("b","z"), the file holds {"a":"x","b":["y","z"]}. The
            // insertion-ordered map keeps keys in the order they were first added.
            val gson = Gson()
            val json = gson.toJson(info)
            try {
                // FileWriter truncates the file, so each write replaces the previous JSON; use
                // closes it even when write throws.
                val writer: Writer = FileWriter(outputFile)
                writer.use { it.write(json) }
            } catch (exception: IOException) {
                // The error goes to the plugin logger and stderr only; callers are never told, so
                // the file just keeps its previous content.
                Logger.newLogger(DiskWritter::class.java)
                    .error("Exception for file: ${outputFile.absolutePath}", exception)
                exception.printStackTrace()
            }
        }
    }
}
