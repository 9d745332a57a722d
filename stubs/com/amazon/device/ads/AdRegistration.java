// Stand-in for Amazon's ads SDK registration (com.amazon.device.ads.AdRegistration), which is not
// served here. It keeps what the app hands it, so a run can show how the app registered.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    public static String appKey;
    public static Context context;
    public static String[] mraidSupportedVersions;
    public static MRAIDPolicy mraidPolicy;
    public static boolean loggingEnabled;
    public static boolean testingEnabled;

    private static final AdRegistration INSTANCE = new AdRegistration();

    private AdRegistration() {
    }

    public static AdRegistration getInstance(String appKey, Context context) {
        AdRegistration.appKey = appKey;
        AdRegistration.context = context;
        return INSTANCE;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static void enableTesting(boolean enable) {
        testingEnabled = enable;
    }
}
