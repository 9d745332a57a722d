@file:JvmName("OkHttpInstallDependencyStrategyKt")

package io.embrace.android.gradle.swazzler.plugin.dependency

import java.util.regex.Pattern

// Matches okhttp3 versions older than 3.3, which are not supported
internal val unsupportedVersionPattern: Pattern = "^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$".toPattern()
