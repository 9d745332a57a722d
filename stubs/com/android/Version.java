// Stand-in for the Android Gradle Plugin's com.android.Version: the AGP version the build reports
// (read by the plugin's AgpVersion). A start or test sets it to pick the AGP it plays.
package com.android;

public final class Version {
    /**
     * Not final here, so code can reassign it; in AGP it is a compile-time constant.
     */
    public static String ANDROID_GRADLE_PLUGIN_VERSION = "8.7.0";

    private Version() {
    }
}
