/*
 * Converts AdUnitFormat to and from a structured encoding with two optional elements: index 0 is
 * standard_ad_units and index 1 is post_bid_ad_unit. The companion descriptor fixes the element
 * names, their order and their optional flags. childSerializers, deserialize and serialize all
 * rely on that same index order, so moving an addElement call requires the matching change in each
 * of them. Deserializing records which elements were present in a bitmask that goes to the
 * AdUnitFormat constructor along with the two values.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.velsavio.madsandroidsdk.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.builtins.nullable

/**
 * Serializer for [AdUnitFormat], whose two fields are both optional.
 */
@OptIn(InternalSerializationApi::class)
internal class AdUnitFormatSerializer : GeneratedSerializer<AdUnitFormat> {
    companion object {
        internal val instance = AdUnitFormatSerializer()
        /**
         * Declares two elements, and each true flag marks that element optional, so input that
         * lacks either key still decodes.
         */
        val descriptor = PluginGeneratedSerialDescriptor("com.velsavio.madsandroidsdk.config.AdUnitFormat", AdUnitFormatSerializer.instance, 2).apply {
            addElement("standard_ad_units", true)
            addElement("post_bid_ad_unit", true)
        }
    }

    override val descriptor: SerialDescriptor
        get() = Companion.descriptor

    override fun childSerializers(): Array<KSerializer<*>> {
        // The list serializer comes from slot 0 of AdUnitFormat.childSerializers and is wrapped as
        // nullable so that an explicit null decodes. The post-bid serializer is wrapped the same
        // way.
        return arrayOf((AdUnitFormat.childSerializers[0].value as KSerializer<List<StandardAdUnit>>).nullable, PostBidAdUnit.serializer().nullable)
    }

    override fun deserialize(decoder: Decoder): AdUnitFormat {
        val input = decoder.beginStructure(descriptor)
        var standardAdUnits: List<StandardAdUnit>? = null
        var postBidAdUnit: PostBidAdUnit? = null
        var loop = true
        var seenMask = 0
        // In sequential mode the decoder supplies every element in index order, so both are read
        // and the mask is set to 3, which has both bits set.
        if(input.decodeSequentially()) {
            standardAdUnits = input.decodeNullableSerializableElement(descriptor, 0, AdUnitFormat.childSerializers[0].value as KSerializer<List<StandardAdUnit>>, null)
            postBidAdUnit = input.decodeNullableSerializableElement(descriptor, 1, PostBidAdUnit.serializer(), null)
            seenMask = 3
        } else {
            while(loop) {
                val index = input.decodeElementIndex(descriptor)
                when(index) {
                    0 -> {
                        // If the same key appears again, it decodes again and the earlier value is
                        // passed in as the previous value.
                        standardAdUnits = input.decodeNullableSerializableElement(descriptor, 0, AdUnitFormat.childSerializers[0].value as KSerializer<List<StandardAdUnit>>, standardAdUnits)
                        // Bit 1 stands for element 0 and bit 2 for element 1. For example, input
                        // that carries only post_bid_ad_unit ends with a mask of 2.
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        postBidAdUnit = input.decodeNullableSerializableElement(descriptor, 1, PostBidAdUnit.serializer(), postBidAdUnit)
                        seenMask = seenMask or 2
                    }
                    CompositeDecoder.DECODE_DONE -> loop = false
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Any element that was absent stays null, and its bit in the mask stays clear.
        return AdUnitFormat(seenMask, standardAdUnits, postBidAdUnit)
    }

    override fun serialize(encoder: Encoder, value: AdUnitFormat) {
        val output = encoder.beginStructure(descriptor)
        // An element is written only when the format asks for defaults or the value is non-null.
        // With defaults off, a null standardAdUnits is left out of the output entirely.
        if(output.shouldEncodeElementDefault(descriptor, 0) || value.standardAdUnits != null) {
            output.encodeNullableSerializableElement(descriptor, 0, AdUnitFormat.childSerializers[0].value as KSerializer<List<StandardAdUnit>>, value.standardAdUnits)
        }
        if(output.shouldEncodeElementDefault(descriptor, 1) || value.postBidAdUnit != null) {
            output.encodeNullableSerializableElement(descriptor, 1, PostBidAdUnit.serializer(), value.postBidAdUnit)
        }
        output.endStructure(descriptor)
    }
}
