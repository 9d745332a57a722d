// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.AsmClassVisitorFactory:
// the factory type a plugin registers; the host creates it through Gradle's ObjectFactory.
package com.android.build.api.instrumentation

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Nested
import org.objectweb.asm.ClassVisitor
import java.io.Serializable

interface AsmClassVisitorFactory<ParametersT : InstrumentationParameters> : Serializable {
    @get:Nested
    val parameters: Property<ParametersT>

    @get:Nested
    val instrumentationContext: InstrumentationContext

    fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor

    fun isInstrumentable(classData: ClassData): Boolean
}
