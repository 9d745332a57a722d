package io.embrace.android.gradle.swazzler.plugin.buildid

/**
 * Provides a single unique ID for the build for all modules when
 * requested with the variant name to use as key.
 *
 * It is expected that the buildId returned is reused for all modules in the build,
 * as we need the same ID to be assigned to all plugin execution.
 */
interface BuildIdProvider {
    fun getAllBuildIds(): Map<String, String>
    /**
     * Default relies on getBuildIdFor creating and storing an ID on first request, so the returned
     * value is discarded here.
     */
    fun addBuildIdFor(variantName: String) {
        getBuildIdFor(variantName)
    }
    fun getBuildIdFor(variantName: String): String
}
