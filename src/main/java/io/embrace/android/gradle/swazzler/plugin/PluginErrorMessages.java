/*
 * Static builders for the plugin's user-facing error text; the private constructor prevents
 * instances. The messages for unset or invalid app ID and token append a shared help sentence, and
 * the invalid-token message shows only part of the token.
 */
package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Contains the various error messages and warnings produced by the plugin.
 */
public final class PluginErrorMessages {
    private static final String HELP_INTEGRATION_GUIDE =
        "Go to https://docs.vendor.example/docs/android-integration-guide for instructions on how to set this value.";

    private PluginErrorMessages() {}

    public static String getProjectCleanNeeded() {
        return "Please run 'Build > Clean project' first to solve this.";
    }

    public static String getNotSetApiTokenError() {
        return "The Acme API token was not set. " + HELP_INTEGRATION_GUIDE;
    }

    public static String getNotSetAppIdError() {
        return "The Acme App ID was not set. " + HELP_INTEGRATION_GUIDE;
    }

    /**
     * `Validate.notEmpty` throws `NullPointerException` for a null app ID and
     * `IllegalArgumentException` for an empty one. A token shorter than four characters is shown
     * whole, for example "ab1" gives `****ab1`.
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        Validate.notEmpty(appId, "App ID is null or blank.");
        Validate.notNull(apiToken, "API token is null.");
        // Only the token's last four characters go into the message, so the build output never shows the secret.
        return String.format(
            "The Acme API token (****%s) is invalid for the App ID (%s). " +
                "Please check https://dash.vendor.example/settings/organization/api and verify that the API token displayed matches what was provided.",
            StringUtils.right(apiToken, 4),
            appId);
    }

    /**
     * This accepts an empty app ID, and only null throws.
     */
    public static String getInvalidAppIdError(String appId) {
        Validate.notNull(appId, "App ID is null.");
        return String.format(
            "The Acme App ID (%s) is invalid. %s",
            appId,
            HELP_INTEGRATION_GUIDE);
    }
}
