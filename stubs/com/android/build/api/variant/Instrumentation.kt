// Stand-in for the Android Gradle Plugin's com.android.build.api.variant.Instrumentation (AGP 8): keeps
// each registered ASM factory with its scope and parameters configuration, and the frames mode.
package com.android.build.api.variant

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope

class Instrumentation {

    class Registration(
        val factoryClass: Class<out AsmClassVisitorFactory<*>>,
        val scope: InstrumentationScope,
        val parametersConfig: (InstrumentationParameters) -> Unit
    )

    val registrations = mutableListOf<Registration>()

    var framesComputationMode: FramesComputationMode? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <ParamT : InstrumentationParameters> transformClassesWith(
        classVisitorFactoryImplClass: Class<out AsmClassVisitorFactory<ParamT>>,
        scope: InstrumentationScope,
        instrumentationParamsConfig: (ParamT) -> Unit
    ) {
        // Only recorded: this class never creates a factory or calls the parameters configuration,
        // and AGP does both when it instruments classes.
        registrations += Registration(
            classVisitorFactoryImplClass,
            scope,
            instrumentationParamsConfig as (InstrumentationParameters) -> Unit
        )
    }

    fun setAsmFramesComputationMode(mode: FramesComputationMode) {
        framesComputationMode = mode
    }
}
