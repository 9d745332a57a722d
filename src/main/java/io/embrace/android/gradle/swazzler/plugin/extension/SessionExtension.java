/*
 * Holds the maximum session length in seconds; it reads null when unset.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

/**
 * Session settings.
 */
public class SessionExtension  {

    private Integer maxSessionSeconds;

    public Integer getMaxSessionSeconds() {
        return maxSessionSeconds;
    }

}
