/*
 * Plays AGP's host side for a single call of an old-API Transform. runTransform wraps the given
 * folders and jars as inputs and builds an invocation whose variant, incremental flag and output
 * locations all come from its arguments, then calls transform once. The content helper gives every
 * input the CLASSES content type and one shared PROJECT scope set. Output locations depend only on
 * the name and format the transform asks for, so two inputs with the same name share a location.
 */
package io.embrace.android.gradle.swazzler.oldtransform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Status
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import java.io.File

/**
 * The host's part of AGP's old Transform API, and no more: hands [transform] the app's class folders and jars
 * (with the status of each changed file when [changed] is given, for an incremental run) and collects its
 * outputs under [outDir]: folders in outDir/classes/<name>, jars in outDir/jars/<name>.jar, their parent folders made.
 */
fun runTransform(
    transform: Transform,
    variantName: String,
    classDirs: List<File>,
    jars: List<File>,
    outDir: File,
    changed: Map<File, Status>? = null,
) {
    // This one mutable set is shared as the scopes of every input.
    val scopes = mutableSetOf(QualifiedContent.Scope.PROJECT)
    val input = object : TransformInput {
        // Each call builds fresh input objects, and each jar is named by its file name without
        // extension.
        override fun getJarInputs(): Collection<JarInput> = jars.map { jar ->
            object : JarInput, QualifiedContent by content(jar.nameWithoutExtension, jar, scopes) {
                // With no changed map every jar is ADDED, as in a full run. With a map, a jar's
                // listed status is used and an unlisted jar is NOTCHANGED; for example, changed =
                // {lib.jar: CHANGED} leaves other.jar NOTCHANGED.
                override fun getStatus() = changed?.get(jar) ?: if (changed == null) Status.ADDED else Status.NOTCHANGED
            }
        }

        override fun getDirectoryInputs(): Collection<DirectoryInput> = classDirs.map { dir ->
            object : DirectoryInput, QualifiedContent by content(dir.name, dir, scopes) {
                // A folder's changed files are the entries of changed that lie under it, compared
                // by path component. A full run reports none.
                override fun getChangedFiles() = changed?.filterKeys { it.startsWith(dir) } ?: emptyMap()
            }
        }
    }
    transform.transform(object : TransformInvocation {
        override fun getContext() = object : Context {
            override fun getVariantName() = variantName
            // The temporary folder is created on every call, and deleteAll leaves it in place.
            override fun getTemporaryDir() = File(outDir, "tmp").apply { mkdirs() }
        }

        override fun getInputs() = listOf(input)
        override fun getReferencedInputs() = emptyList<TransformInput>()
        // The run is incremental exactly when a changed map is given, matching the statuses
        // getStatus reports.
        override fun isIncremental() = changed != null
        override fun getOutputProvider() = object : TransformOutputProvider {
            override fun deleteAll() {
                File(outDir, "classes").deleteRecursively()
                File(outDir, "jars").deleteRecursively()
            }

            // JAR format maps to jars/<name>.jar and any other format to classes/<name>. Only the
            // parent folder is created, so the transform makes a folder output itself. The scopes
            // parameter shadows the outer set and is not used here.
            override fun getContentLocation(
                name: String,
                types: MutableSet<QualifiedContent.ContentType>,
                scopes: MutableSet<in QualifiedContent.Scope>,
                format: Format,
            ) = (if (format == Format.JAR) File(outDir, "jars/$name.jar") else File(outDir, "classes/$name")).also { it.parentFile.mkdirs() }
        }
    })
}

private fun content(name: String, file: File, scopes: MutableSet<QualifiedContent.Scope>) = object : QualifiedContent {
    override fun getName() = name
    override fun getFile() = file
    override fun getContentTypes() = mutableSetOf<QualifiedContent.ContentType>(QualifiedContent.DefaultContentType.CLASSES)
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> = scopes
}
