// Stand-in for the Android Gradle Plugin's application plugin (id com.android.application): creates the
// `android` extension ([AppExtension]) and the `androidComponents` extension, and after evaluation makes
// the variants the build declared (AppExtension.declareVariant), as AGP does from build types and flavors.
// It builds nothing: it only hands the variants to whoever asked for them and records what is registered.
package com.android.build.gradle

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.variant.Variant
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.dsl.BuildType
import com.android.build.gradle.internal.dsl.ProductFlavor
import com.android.build.gradle.tasks.ExternalNativeBuildTask
import org.gradle.api.Plugin
import org.gradle.api.Project

class AppPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        val android = project.extensions.create("android", AppExtension::class.java, project)
        val components = project.extensions.create("androidComponents", AndroidComponentsExtension::class.java)
        // The configuration the app declares its libraries in, as AGP creates it.
        project.configurations.maybeCreate("implementation")
        project.afterEvaluate {
            android.declaredVariants.forEach { declared ->
                val variant = ApplicationVariant(
                    project,
                    declared.name,
                    BuildType(declared.buildType, declared.debuggable),
                    declared.flavors.map { ProductFlavor(it) },
                    declared.versionName
                )
                // A native build (cmake or ndk-build) gets its task per variant; the stand-in task
                // compiles nothing, its folder holds the libraries as they are.
                if (android.externalNativeBuild.cmake.path != null || android.externalNativeBuild.ndkBuild.path != null) {
                    // Only native build tasks are registered per variant here; AGP would also
                    // register its compile, merge and packaging tasks for each variant.
                    project.tasks.register("externalNativeBuild${declared.name.replaceFirstChar { it.uppercase() }}", ExternalNativeBuildTask::class.java) {
                        it.soFolder.set(project.layout.buildDirectory.dir("intermediates/cxx/${declared.name}/obj"))
                    }
                }
                android.applicationVariants.add(variant)
                // This Variant gets only the name; build type, flavors and version name reach only
                // the ApplicationVariant above.
                components.addVariant(Variant(declared.name))
            }
        }
    }
}
