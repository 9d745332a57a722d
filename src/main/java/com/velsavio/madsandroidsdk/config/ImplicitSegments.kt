/*
 * Collects device facts into a JSON map for segmentation; the map is returned mutable so callers
 * can add entries.
 */
package com.velsavio.madsandroidsdk.config

import android.os.Build
import com.velsavio.madsandroidsdk.utils.MediationUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

/** The segments every config request sends: platform, OS level, app version and locale. */
internal fun buildImplicitSegments(): MutableMap<String, JsonElement> {
    val segments = mutableMapOf<String, JsonElement>(
        "platform" to JsonPrimitive("android"),
        "api_level" to JsonPrimitive(Build.VERSION.SDK_INT),
        "locale" to JsonPrimitive(Locale.getDefault().toLanguageTag())
    )
    // app_version is left out when there is no context, when the package lookup throws, or when
    // the version name is null.
    MediationUtils.context?.let { context ->
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?.let { segments["app_version"] = JsonPrimitive(it) }
    }
    return segments
}
