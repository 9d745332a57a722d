/*
 * Gives each variant name one generated ID that is kept for later lookups, and registers a shared
 * build service so that all projects in a build reach the same provider.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider

internal open class DefaultBuildIdProvider : BuildIdProvider {
    private val logger: Logger<DefaultBuildIdProvider> = Logger.newLogger(DefaultBuildIdProvider::class.java)
    private val buildIdsForVariants: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    /**
     * Returns the live map itself, so later additions show up in it.
     */
    override fun getAllBuildIds(): ConcurrentHashMap<String, String> = buildIdsForVariants

    override fun getBuildIdFor(variantName: String): String {
        // computeIfAbsent runs the generator at most once per variant, even under concurrent
        // calls.
        return buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }
}

internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> {
    // Later calls with the same service name get the existing registration.
    @Suppress("UNCHECKED_CAST")
    return this
        .project
        .gradle
        .sharedServices
        .registerIfAbsent(BuildIdProviderBuildService::class.java.name, BuildIdProviderBuildService::class.java) {
            // parameterless build service: nothing to configure
        }
        as Provider<BuildIdProvider>
}
