// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.FramesComputationMode.
package com.android.build.api.instrumentation

enum class FramesComputationMode {
    COPY_FRAMES,
    COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS,
    COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES,
    COMPUTE_FRAMES_FOR_ALL_CLASSES
}
