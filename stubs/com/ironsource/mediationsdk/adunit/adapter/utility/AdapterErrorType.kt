package com.ironsource.mediationsdk.adunit.adapter.utility

// Stand-in for ironSource's adapter error types: why a network's ad failed to load.
enum class AdapterErrorType {
    ADAPTER_ERROR_TYPE_NO_FILL,
    ADAPTER_ERROR_TYPE_INTERNAL,
}
