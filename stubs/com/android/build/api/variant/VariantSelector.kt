// Stand-in for the Android Gradle Plugin's com.android.build.api.variant.VariantSelector: the plugin only
// asks for all(), which selects every variant.
package com.android.build.api.variant

open class VariantSelector {
    open fun all(): VariantSelector = this
}
