package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * Thrown when agp's transformClassesWith can't be reached through reflection, so the variant can't be swazzled.
 */
class TransformClassesWithReflectionException(message: String) : SwazzlerException(message)
