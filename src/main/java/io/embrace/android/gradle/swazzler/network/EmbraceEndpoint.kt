/*
 * Paths of the backend's upload and build-data endpoints, one per kind of payload.
 */
package io.embrace.android.gradle.swazzler.network

/**
 * Backend paths; [url] is appended to the base URL.
 */
enum class EmbraceEndpoint(val url: String) {
    PROGUARD("/v2/store/mapping"),
    SOURCE_MAP("/v2/store/sourcemap"),
    NDK_HANDSHAKE("/v2/store/ndk/handshake"),
    NDK("/v2/store/ndk"),
    UNITY_IL2CPP("/v2/store/il2cpp"),
    /**
     * Static and dynamic build data share one request id but go to separate paths.
     */
    STATIC_BUILD_DATA("/v2/build/static"),
    DYNAMIC_BUILD_DATA("/v2/build/dynamic")
}
