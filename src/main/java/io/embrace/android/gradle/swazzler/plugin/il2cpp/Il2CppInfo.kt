/*
 * Each constant gives one Unity IL2CPP map its own compression and upload task names and its own
 * file names, while both maps share the same endpoint.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint

/**
 * The two IL2CPP maps Unity writes into its Symbols folder. [extractionFileName] is the name of
 * the compressed copy (the source name plus the Zstd extension); [platform] is the backend
 * endpoint that stores the map.
 */
enum class Il2CppInfo(
    val compressionTaskName: String,
    val uploadTaskName: String,
    val compressionFileNamePrefix: String,
    val extractionFileName: String,
    val platform: EmbraceEndpoint
) {
    /**
     * compressionFileNamePrefix holds the full source file name, here LineNumberMappings.json, not
     * a bare prefix.
     */
    LineNumberMap(
        "il2cppLineNumberMapCompressionTask",
        "il2cppLineNumberMapUploadTask",
        "LineNumberMappings.json",
        "LineNumberMappings.json.zst",
        EmbraceEndpoint.UNITY_IL2CPP
    ),
    MethodMap(
        "il2cppMethodMapCompressionTask",
        "il2cppMethodMapUploadTask",
        "MethodMap.tsv",
        "MethodMap.tsv.zst",
        EmbraceEndpoint.UNITY_IL2CPP
    )
}
