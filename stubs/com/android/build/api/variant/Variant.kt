// Stand-in for the Android Gradle Plugin's com.android.build.api.variant.Variant: a variant by name whose
// ASM calls land in its [Instrumentation], which only records them (the host runs the factories).
package com.android.build.api.variant

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope

/**
 * Carries only a name; AGP's Variant is an interface that also exposes build type, flavors and
 * more.
 */
open class Variant(val name: String) {

    val instrumentation: Instrumentation = Instrumentation()

    fun <ParamT : InstrumentationParameters> transformClassesWith(
        classVisitorFactoryImplClass: Class<out AsmClassVisitorFactory<ParamT>>,
        scope: InstrumentationScope,
        instrumentationParamsConfig: (ParamT) -> Unit
    ) = instrumentation.transformClassesWith(classVisitorFactoryImplClass, scope, instrumentationParamsConfig)

    fun setAsmFramesComputationMode(mode: FramesComputationMode) = instrumentation.setAsmFramesComputationMode(mode)
}
