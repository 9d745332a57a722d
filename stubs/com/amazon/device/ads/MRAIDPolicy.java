// Stand-in for Amazon's ads SDK MRAID policy (com.amazon.device.ads.MRAIDPolicy), which is not
// served here: only the value the app sets.
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
