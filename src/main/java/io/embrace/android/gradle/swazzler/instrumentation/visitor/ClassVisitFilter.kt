/*
 * Lets each class adapter decide, from agp's class data, whether it wraps the class being
 * instrumented.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext

/**
 * Decides whether a class adapter is put in the visitor chain of the class being visited.
 */
interface ClassVisitFilter {
    /**
     * Returning false keeps the adapter out, so the class passes by it untouched.
     */
    fun accept(classContext: ClassContext): Boolean
}
