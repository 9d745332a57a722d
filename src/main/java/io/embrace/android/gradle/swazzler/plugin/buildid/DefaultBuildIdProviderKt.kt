@file:JvmName("DefaultBuildIdProviderKt")

package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.api.Project
import org.gradle.api.provider.Provider

internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> {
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
