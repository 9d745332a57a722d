/*
 * Holds the plugin's internal Gradle state: project-wide properties and a named container of
 * per-variant values. The Property fields start unset, so a reader that calls get() needs them set
 * first, while a getOrElse read falls back. Each VariantExtension is created by the container with
 * its variant name and needs initialize before any of its properties is touched.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The values the plugin works out for the project and for each variant, read by the task
 * registrations. Filled by the actions in plugin.extension.utils.
 */
abstract class EmbraceExtensionInternal(objectFactory: ObjectFactory) {

    /**
     * The container creates each VariantExtension by name through Gradle's injection, so entries
     * are added by variant name.
     */
    val variants: NamedDomainObjectContainer<VariantExtension> =
        objectFactory.domainObjectContainer(VariantExtension::class.java)

    /**
     * installDependencies reads this with get(), so it must be set before that function runs.
     */
    val disableDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)

    /**
     * Read with getOrElse(false), so leaving it unset keeps compose injection on.
     */
    val disableComposeDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)

    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)

    val apiToken: Property<String> = objectFactory.property(String::class.java)

    val symbolStoreHostUrl: Property<String> = objectFactory.property(String::class.java)

    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)

    /**
     * Holds a wrapper whose own path may be null; isDirPresent tells whether the folder is usable.
     */
    val unitySymbolsDir: Property<UnitySymbolsDir> = objectFactory.property(UnitySymbolsDir::class.java)

    /**
     * The values of one variant. Its properties exist once [initialize] has run.
     */
    abstract class VariantExtension @Inject constructor(private val variantName: String) : Named {

        // The container uses this name as the key, so it equals the variant name it was created
        // with.
        override fun getName(): String = variantName

        // These are lateinit, so touching any of them before initialize throws
        // UninitializedPropertyAccessException.
        lateinit var buildId: Property<String>
        lateinit var appId: Property<String>
        lateinit var apiToken: Property<String>
        lateinit var sdkConfig: Property<String>
        lateinit var flavorName: Property<String>
        lateinit var buildTypeName: Property<String>
        lateinit var sentryVariantData: Property<SentryVariantData>

        // Calling it again replaces every property with a new, unset one and drops any values
        // already set.
        fun initialize(objectFactory: ObjectFactory) {
            buildId = objectFactory.property(String::class.java)
            appId = objectFactory.property(String::class.java)
            apiToken = objectFactory.property(String::class.java)
            sdkConfig = objectFactory.property(String::class.java)
            flavorName = objectFactory.property(String::class.java)
            buildTypeName = objectFactory.property(String::class.java)
            sentryVariantData = objectFactory.property(SentryVariantData::class.java)
        }
    }
}
