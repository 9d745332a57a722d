// Stand-in for the Android Gradle Plugin's externalNativeBuild block: the cmake and ndk-build script
// paths, null when the app has no native build.
package com.android.build.gradle.internal.dsl

class ExternalNativeBuild {
    val cmake = CmakeOptions()
    val ndkBuild = NdkBuildOptions()
}

class CmakeOptions {
    var path: java.io.File? = null
}

class NdkBuildOptions {
    var path: java.io.File? = null
}
