// Stand-in for the Android Gradle Plugin's product flavor: its name.
package com.android.build.gradle.internal.dsl

class ProductFlavor(val name: String)
