/*
 * Copies what later steps need out of an ApplicationVariant into plain strings, booleans and a
 * list of names, so tasks can hold variant data without the AGP object.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * The values of an Android variant the plugin needs, in a form Gradle can keep in a task property.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String?,
    val buildTypeName: String,
    val isBuildTypeDebuggable: Boolean,
    val versionName: String?,
    val productFlavors: List<String>
) : Serializable {

    companion object {
        /**
         * JvmStatic lets Java call AndroidCompactedVariantData.from(variant); productFlavors keeps
         * only the flavor names, in the variant's order.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant): AndroidCompactedVariantData = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName,
            buildTypeName = variant.buildType.name,
            isBuildTypeDebuggable = variant.buildType.isDebuggable,
            versionName = variant.versionName,
            productFlavors = variant.productFlavors.map { it.name }
        )
    }
}
