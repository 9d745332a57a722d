// Stand-in for the Android Gradle Plugin's `androidComponents` extension, in its AGP 4.2/7.0 package; it
// also serves the newer com.android.build.api.variant form, which the plugin reaches by reflection.
// The stand-in AGP plugin hands it each variant; the variants are kept so a start can run what was
// registered on them.
package com.android.build.api.extension

import com.android.build.api.variant.Variant
import com.android.build.api.variant.VariantSelector
import org.gradle.api.Action

abstract class AndroidComponentsExtension : com.android.build.api.variant.AndroidComponentsExtension {

    private val callbacks = mutableListOf<Action<Variant>>()

    val variants = mutableListOf<Variant>()

    fun onVariants(callback: (Variant) -> Unit) {
        callbacks += Action { callback(it) }
        // Replays variants already added to a late callback; AGP instead rejects callbacks
        // registered after it has made its variants.
        variants.forEach(callback)
    }

    override fun selector(): VariantSelector = VariantSelector()

    override fun onVariants(selector: VariantSelector, callback: Action<Variant>) {
        callbacks += callback
        variants.forEach { callback.execute(it) }
    }

    fun addVariant(variant: Variant) {
        variants += variant
        callbacks.forEach { it.execute(variant) }
    }
}
