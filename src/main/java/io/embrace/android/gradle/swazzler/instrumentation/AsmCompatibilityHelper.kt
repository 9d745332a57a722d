/*
 * Routes the plugin's ASM instrumentation setup to whichever Android Gradle Plugin API the runtime
 * AGP version offers. registerAsmFactory registers a per-variant callback, through reflection from
 * AGP 7.1.0 or through a direct onVariants call below that. Inside that callback, AsmTasks calls
 * setAsmFramesComputationMode and then transformClassesWith. Each of those calls the variant's
 * instrumentation object reflectively from AGP 8.0.0 and calls Variant methods directly below
 * that. shouldUseASM separately decides, from the runtime version and the project's
 * useAsmTransformApi value, whether this ASM path or the older transform api is chosen, and the
 * only state held is a logger.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.extension.AndroidComponentsExtension
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.AgpVersion.AGP_4_2_2
import io.embrace.android.gradle.swazzler.util.AgpVersion.AGP_7_1_0
import io.embrace.android.gradle.swazzler.util.AgpVersion.AGP_8_0_0
import org.gradle.api.Action
import org.gradle.api.Project
import java.lang.reflect.Method

/**
 * The purpose of this class is to support different runtime versions of agp in compatible way.
 */
internal object AsmCompatibilityHelper {

    /**
     * Shared by the nested objects too; some of their messages go to project.logger instead, which
     * is Gradle's own logger.
     */
    private val logger = Logger.newLogger(AsmCompatibilityHelper::class.java)

    /**
     * Registers ASM callback of [Variant] based on agp version.
     *
     * Versions of agp prior to 7.1.0 call [AndroidComponentsExtension.onVariants] directly,
     * from 7.1.0 onwards the callback is registered through reflection.
     */
    fun registerAsmFactory(project: Project, asmCallback: Action<Variant>) {
        logger.debug( "About to registerAsmFactory")
        // AGP 7.0.x takes the direct onVariants call and 7.1.0 or newer takes the reflective one.
        if (AgpVersion.isAtLeast(AGP_7_1_0)) {
            logger.debug("It is at least agp 7.1.0")
            ReflectiveVariantApi.registerAsmFactoryReflectively(project, asmCallback)
        } else {
            logger.debug("agp is lower than 7.1.0")
            LegacyAsmApi.registerOnVariants(project, asmCallback)
        }
        logger.debug( "registerAsmFactory successfully called")
    }

    /**
     * Sets frames computational mode for the [variant] based on agp version.
     *
     * For agp >= 8.0.0 it is set on the variant's instrumentation through reflection,
     * otherwise directly through [Variant.setAsmFramesComputationMode].
     */
    fun setAsmFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
        logger.debug("About to setAsmFramesComputationMode")
        // The cutoff here is 8.0.0, not the 7.1.0 used for registration, so on AGP 7.1.x through
        // 7.x a variant is registered reflectively but its frames mode is still set with the
        // direct Variant method.
        if (isGradleInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            ReflectiveInstrumentationApi.setFramesComputationMode(variant, framesComputationMode)
        } else {
            logger.debug("Gradle instrumentation is not available")
            LegacyAsmApi.setFramesComputationModeLegacy(variant, framesComputationMode)
        }
        logger.debug( "AsmFramesComputationMode successfully set")
    }

    /**
     * Returns true if the ASM transform api should be used: always for agp >= 8.0.0, otherwise
     * when the property allows it and agp is at least 4.2.2; false otherwise.
     */
    @Suppress("SpreadOperator")
    fun shouldUseASM(project: Project): Boolean {
        val useTransformApi = project.useAsmTransformApi

        // Branch order matters: the 8.0.0 case comes first, so it returns true even when
        // useTransformApi is false. AGP 7.4 with the property false falls to else and returns
        // false, and AGP 4.1 with it true reaches the inner 4.2.2 check and also returns false.
        return when {
            // There is no previous api in this version of agp runtime.
            AgpVersion.isAtLeast(AGP_8_0_0) -> {
                logger.debug("It is at least agp 8.0.0")
                if (!useTransformApi) {
                    project.logger.info( "Will use ASM transform api, even though embrace.useAsmTransformApi hasn't been set to true, because runtime version of AGP has removed previous transform api from its library.")
                }
                true
            }

            // Use new api, unless AGP version is too low to use asm.
            useTransformApi -> {
                logger.debug("Either property=embrace.useAsmTransformApi is true or it's not present and defaulted to true")
                if (!AgpVersion.isAtLeast(AGP_4_2_2)) {
                    project.logger.warn("Will not use ASM transform api, because runtime AGP version must be at least 4.2.2. Will fall back to old transform api.")
                    false
                } else {
                    true
                }
            }

            // Use old api
            else -> {
                logger.debug("property=embrace.useAsmTransformApi is false")
                false
            }
        }
    }

    /**
     * Calls transformClassesWith on the variant's instrumentation through reflection (agp >= 8.0.0)
     * or [Variant.transformClassesWith] directly otherwise, based on agp runtime version.
     */
    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        instrumentationConfiguration: (SwazzleParams) -> Unit
    ) {
        logger.debug("About to transformClassesWith")
        // Uses the same check as setAsmFramesComputationMode, so both steps for one variant go
        // through the same api family.
        if (isGradleInstrumentationAvailable()) {
            logger.debug("Gradle instrumentation is available")
            ReflectiveInstrumentationApi.transformClasses(variant, scope, project, instrumentationConfiguration)
        } else {
            logger.debug("Gradle instrumentation is not available")
            LegacyAsmApi.transformClassesLegacy(variant, scope, instrumentationConfiguration)
        }
        logger.debug("transformClassesWith successfully called")
    }

    /**
     * Single place holding the 8.0.0 cutoff used by setAsmFramesComputationMode and
     * transformClassesWith.
     */
    private fun isGradleInstrumentationAvailable(): Boolean = AgpVersion.isAtLeast(AGP_8_0_0)

    /**
     * AGP types are resolved by name with Class.forName and getMethod. A missing class or method
     * surfaces as a reflection exception, which is not caught here and reaches the caller of
     * registerAsmFactory.
     */
    private object ReflectiveVariantApi {
        @Suppress("SpreadOperator")
        fun registerAsmFactoryReflectively(project: Project, asmCallback: Action<Variant>) {
            project.logger.debug("Will try to register for asm factory through reflection for agp >= 7.1.0")

            val variantSelectorClass = Class.forName("com.android.build.api.variant.VariantSelector")

            val androidComponentsExtensionClass = Class.forName("com.android.build.api.variant.AndroidComponentsExtension")
            val onVariants = androidComponentsExtensionClass.getMethod("onVariants", variantSelectorClass, Action::class.java)
            val selector = androidComponentsExtensionClass.getMethod("selector")
            // getByType receives the class found by name, so the extension is looked up as
            // com.android.build.api.variant.AndroidComponentsExtension, not the
            // com.android.build.api.extension type imported above for the legacy path.
            val extension = project.extensions.getByType(androidComponentsExtensionClass)

            // Together with the next three lines this is extension.selector().all() followed by
            // onVariants with that selector and the callback.
            val variantSelectorInstance = selector.invoke(extension)
            val allVariants = variantSelectorClass.getMethod("all")

            val variantSelector = allVariants.invoke(variantSelectorInstance)
            // asmCallback is passed as a Gradle Action, which matches the parameter types given to
            // getMethod for onVariants.
            onVariants.invoke(extension, variantSelector, asmCallback)

            project.logger.debug("Successfully registered for asm factory through reflection for agp >= 7.1.0")
        }
    }

    private object ReflectiveInstrumentationApi {
        @Suppress("SpreadOperator")
        fun setFramesComputationMode(variant: Variant, framesComputationMode: FramesComputationMode) {
            logger.debug("Setting FramesComputationMode=${framesComputationMode.name} for agp >= 8.0.0")

            val instrumentationInstance = getInstrumentationInstance(variant)
            logger.debug("Successfully obtained instrumentationInstance")

            // getMethod matches the exact parameter type, so the setter must take
            // FramesComputationMode; it is looked up on the runtime class of the instrumentation
            // object, not on a compile-time type.
            val setFramesComputationMode = instrumentationInstance.javaClass.getMethod(
                "setAsmFramesComputationMode",
                FramesComputationMode::class.java
            )
            logger.debug("Successfully got method asmFramesComputationMode")

            setFramesComputationMode.invoke(instrumentationInstance, framesComputationMode)
            logger.debug("Successfully set frames computation mode")
        }

        @Suppress("SpreadOperator")
        fun transformClasses(
            variant: Variant,
            scope: InstrumentationScope,
            project: Project,
            instrumentationConfiguration: (SwazzleParams) -> Unit
        ) {
            val instrumentationInstance = getInstrumentationInstance(variant)
            logger.debug("Successfully obtained instrumentationInstance")

            // Looked up by name alone with no parameter types, and the first public method named
            // transformClassesWith is returned.
            val transformClassesWithMethod = findTransformClassesWithMethod(instrumentationInstance)
            if (transformClassesWithMethod != null) {
                // Arguments mirror the direct call in LegacyAsmApi: the factory class, the scope
                // and the configuration lambda, in that order.
                transformClassesWithMethod.invoke(
                    instrumentationInstance,
                    SwazzleAsmClassVisitorFactory::class.java,
                    scope,
                    instrumentationConfiguration
                )

                project.logger.debug("Successfully called transformClassesWith method through reflection for agp >= 8.0.0")
            } else {
                val message = "transformClassesWith method was not found by reflection. Variant=${variant.name} will not be swazzled!"
                project.logger.warn(message)
                // Logs a warning and then throws, so a variant that cannot be swazzled stops the
                // callback rather than continuing without instrumentation.
                throw (TransformClassesWithReflectionException(message))
            }
        }

        /**
         * Invokes the getInstrumentation getter found on the variant's runtime class and returns
         * the object as Any; callers then find methods on that object's own class.
         */
        private fun getInstrumentationInstance(variant: Variant): Any =
            variant.javaClass.getMethod("getInstrumentation").invoke(variant)

        /**
         * Finds the transformClassesWith method of the instrumentation by its name.
         */
        private fun findTransformClassesWithMethod(instrumentationInstance: Any): Method? {
            // javaClass.methods lists public methods including inherited ones, so a method
            // declared only on a supertype or interface is also found.
            val instrumentationMethods = instrumentationInstance.javaClass.methods
            for (method in instrumentationMethods) {
                if (method.name == "transformClassesWith") {
                    logger.debug("Successfully obtained transformClassesWithMethod")
                    return method
                }
            }

            logger.debug("Failed to obtain transformClassesWithMethod")
            return null
        }
    }

    /**
     * Calls the Variant and AndroidComponentsExtension types imported at compile time directly; it
     * is chosen when AGP is below the cutoffs checked above.
     */
    object LegacyAsmApi {
        fun registerOnVariants(project: Project, asmCallback: Action<Variant>) {
            // onVariants is called here without a selector, whereas the reflective path passes
            // selector().all(). Each variant it delivers is forwarded to asmCallback unchanged.
            project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variant: Variant ->
                asmCallback.execute(variant)
            }
        }

        fun setFramesComputationModeLegacy(variant: Variant, framesComputationMode: FramesComputationMode) {
            variant.setAsmFramesComputationMode(framesComputationMode)
            logger.debug("Successfully set FramesComputationMode=${framesComputationMode.name} for agp >= 4.2.2 and variant=${variant.name}")
        }

        fun transformClassesLegacy(
            variant: Variant,
            scope: InstrumentationScope,
            instrumentationConfiguration: (SwazzleParams) -> Unit
        ) {
            // Registers SwazzleAsmClassVisitorFactory for the given scope, and
            // instrumentationConfiguration is the block that fills the factory's SwazzleParams.
            variant.transformClassesWith(
                SwazzleAsmClassVisitorFactory::class.java,
                scope,
                instrumentationConfiguration
            )
            logger.debug("Successfully transformClassesWith for agp >= 4.2.2 and variant=${variant.name}")
        }
    }
}
