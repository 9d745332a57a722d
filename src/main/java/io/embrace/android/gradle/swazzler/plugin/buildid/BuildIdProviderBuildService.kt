package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides a reference to [BuildIdProvider] that is shared across a single Gradle Build.
 * A build can include multiple Gradle Projects, but they should all map to the same [BuildIdProvider] service.
 *
 * The underlying [BuildIdProvider] creates a unique id for the variant on first reference,
 * and then holds that ID for future references related to the same unique ID given a [variantName] as key.
 */
internal abstract class BuildIdProviderBuildService : BuildIdProvider, BuildService<BuildServiceParameters.None>, AutoCloseable {
    private var delegate: DefaultBuildIdProvider? = null

    @Synchronized
    override fun getBuildIdFor(variantName: String): String {
        // Lazily creates the delegate on first use; synchronized, so concurrent first calls share
        // one delegate and its ID map.
        return delegate?.getBuildIdFor(variantName) ?: initializeDelegateBuildIdProvider().also {
            delegate = it
        }.getBuildIdFor(variantName)
    }

    /**
     * Returns the delegate's live map rather than a copy, so later additions are visible to
     * callers holding it.
     */
    @Synchronized
    override fun getAllBuildIds(): ConcurrentHashMap<String, String> =
        delegate?.getAllBuildIds() ?: initializeDelegateBuildIdProvider().also {
            delegate = it
        }.getAllBuildIds()

    override fun close() {
        // optionally close whatever is needed
    }

    @VisibleForTesting
    @Suppress("MemberVisibilityCanBePrivate")
    protected open fun initializeDelegateBuildIdProvider(): DefaultBuildIdProvider = DefaultBuildIdProvider()
}
