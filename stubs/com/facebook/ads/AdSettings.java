// Stand-in for Meta Audience Network's settings class (com.facebook.ads.AdSettings), which is not
// served here and which the SDK reaches only by reflection. It keeps the data processing options
// it is given.
package com.facebook.ads;

public final class AdSettings {
    /**
     * These fields exist only in this stub and hold the values the last setter call was given.
     */
    public static String[] dataProcessingOptions;
    public static Integer dataProcessingCountry;
    public static Integer dataProcessingState;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options;
        dataProcessingCountry = null;
        dataProcessingState = null;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
