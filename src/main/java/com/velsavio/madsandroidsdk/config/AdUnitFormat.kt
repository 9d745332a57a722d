/*
 * Config entry for one format's ad units, serialized with AdUnitFormatSerializer; both parts
 * default to null.
 */
package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.Serializable

/**
 * The ad units of one format: the standard ones and an optional post-bid one.
 */
@Serializable(with = AdUnitFormatSerializer::class)
class AdUnitFormat(val standardAdUnits: List<StandardAdUnit>? = null, val postBidAdUnit: PostBidAdUnit? = null) {
    constructor(seenMask: Int, standardAdUnits: List<StandardAdUnit>?, postBidAdUnit: PostBidAdUnit?) :
        this(standardAdUnits, postBidAdUnit)

    companion object {
        // Element serializers in field order, the standard list first and then the post-bid unit,
        // each created lazily on first use.
        val childSerializers: Array<Lazy<KSerializer<*>>> = arrayOf(
            lazy { ListSerializer(StandardAdUnit.serializer()) },
            lazy { PostBidAdUnit.serializer() }
        )
    }
}
