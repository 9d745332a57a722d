package com.velsavio.madsandroidsdk.parameters

import kotlinx.serialization.json.JsonElement

/** The app's own segments, sent with the config request. */
class Segmentation(val segments: Map<String, JsonElement>? = null)
