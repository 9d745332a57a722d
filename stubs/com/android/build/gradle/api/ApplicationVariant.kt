// Stand-in for the Android Gradle Plugin's com.android.build.gradle.api.ApplicationVariant: a variant's
// name, build type, flavors and version, the generated resource folders registered on it (recorded),
// and where R8/ProGuard would write its mapping file.
package com.android.build.gradle.api

import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.dsl.ProductFlavor
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider

open class ApplicationVariant(
    private val project: Project,
    val name: String,
    val buildType: BuildType,
    val productFlavors: List<ProductFlavor>,
    val versionName: String?
) {
    /**
     * The flavors' names joined as AGP does (free + demo gives freeDemo); empty without flavors.
     */
    val flavorName: String
        get() = productFlavors.mapIndexed { i, flavor ->
            if (i == 0) flavor.name else flavor.name.replaceFirstChar { it.uppercase() }
        }.joinToString("")

    val generatedResFolders = mutableListOf<FileCollection>()

    /**
     * This only records the folders, while AGP would merge them into the variant's resources.
     */
    fun registerGeneratedResFolders(folders: FileCollection) {
        generatedResFolders += folders
    }

    /**
     * The path is fixed and, unlike AGP's provider, carries no dependency on the minify task.
     */
    val mappingFileProvider: Provider<FileCollection>
        get() = project.provider { project.files(project.layout.buildDirectory.file("outputs/mapping/$name/mapping.txt")) }
}
