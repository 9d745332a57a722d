/*
 * Reads network capture settings. `getDomains` forwards to the domains extension and throws
 * `NullPointerException` while that field is null.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.List;

/**
 * Network capture settings.
 */
public class NetworkExtension {

    private Integer defaultCaptureLimit;
    private DomainsExtension domainsExtension;

    public Integer getDefaultCaptureLimit() {
        return defaultCaptureLimit;
    }


    public List<DomainsExtension.Domain> getDomains() {
        return domainsExtension.getDomains();
    }
}
