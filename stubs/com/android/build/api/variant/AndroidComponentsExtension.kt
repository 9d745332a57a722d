// Stand-in for the Android Gradle Plugin's com.android.build.api.variant.AndroidComponentsExtension
// (AGP 7.1+), which the plugin reaches by reflection only: the `androidComponents` extension implements it.
package com.android.build.api.variant

import org.gradle.api.Action

interface AndroidComponentsExtension {
    fun selector(): VariantSelector

    fun onVariants(selector: VariantSelector, callback: Action<Variant>)
}
