package io.embrace.android.gradle.swazzler.plugin.reactnative
