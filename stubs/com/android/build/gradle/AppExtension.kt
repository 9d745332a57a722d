// Stand-in for the Android Gradle Plugin's com.android.build.gradle.AppExtension (the `android { }`
// block): the application variants, the native build paths, and the variants a build declares.
package com.android.build.gradle

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.dsl.ExternalNativeBuild
import org.gradle.api.DomainObjectSet
import org.gradle.api.Project

abstract class AppExtension(project: Project) : BaseExtension() {

    /**
     * A variant as a build declares it; AGP would derive it from a build type and flavors.
     */
    data class DeclaredVariant(
        val name: String,
        val buildType: String,
        val flavors: List<String>,
        val versionName: String?,
        val debuggable: Boolean
    )

    /**
     * Only declared variants are made, so with no declareVariant call this set stays empty,
     * whereas AGP makes debug and release variants by default.
     */
    val applicationVariants: DomainObjectSet<ApplicationVariant> =
        project.objects.domainObjectSet(ApplicationVariant::class.java)

    val externalNativeBuild = ExternalNativeBuild()

    val declaredVariants = mutableListOf<DeclaredVariant>()

    /**
     * Declares a variant, made after the project is evaluated. The name defaults to the flavors
     * followed by the build type (free + debug gives freeDebug).
     */
    @JvmOverloads
    fun declareVariant(
        buildType: String,
        flavors: List<String> = emptyList(),
        versionName: String? = null,
        debuggable: Boolean = buildType == "debug",
        name: String = (flavors + buildType).mapIndexed { i, part ->
            if (i == 0) part else part.replaceFirstChar { it.uppercase() }
        }.joinToString("")
    ) {
        declaredVariants += DeclaredVariant(name, buildType, flavors, versionName, debuggable)
    }
}
