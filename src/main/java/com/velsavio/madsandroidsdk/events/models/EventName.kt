/*
 * Names of the SDK's analytics events, from startup and config fetching through ad loading,
 * showing and lost impressions.
 */
package com.velsavio.madsandroidsdk.events.models

enum class EventName {
    TechInit,
    CachedConfigFetched,
    CachedConfigParseFailure,
    ConfigRequest,
    ConfigRetry,
    ConfigParseFailure,
    ConfigLoaded,
    ConfigResponseTime,
    NoConfig,
    LoadStart,
    LoadSuccess,
    LoadFailure,
    ShowSuccess,
    ShowFailure,
    ImpressionLost
}
