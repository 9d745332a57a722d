/*
 * Classifies an Android app project by checking its native build configuration, the plugin
 * extension and an optional Unity symbols directory. getProjectType runs the checks in a fixed
 * order, and the first match wins. Each check logs its outcome, at info level when something is
 * detected and at debug level otherwise.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension

object ProjectTypeVerifier {
    private val logger = Logger.newLogger(ProjectTypeVerifier::class.java)

    @JvmStatic
    fun getProjectType(
        unitySymbolsDir: UnitySymbolsDir?,
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension
    ): ProjectType {
        // Order decides ties: a project with a CMake path and a Unity symbols directory is
        // reported as NATIVE, because the native check runs first.
        return when {
            isNativeProject(androidExtension, swazzlerExtension) ->
                ProjectType.NATIVE
            isUnityProject(unitySymbolsDir) ->
                ProjectType.UNITY
            isReactNativeProject() ->
                ProjectType.REACT_NATIVE
            else ->
                ProjectType.OTHER
        }
    }

    private fun hasCustomSymbolsDirectory(
        swazzlerExtension: SwazzlerExtension
    ): Boolean {
        val customSymbolsDirectory = swazzlerExtension.customSymbolsDirectory.get()
        // A null or empty value means the directory is unset. The flag is logged and then
        // inverted, so a non-empty path yields true.
        return customSymbolsDirectory.isNullOrEmpty().let {
            if (it) {
                logger.debug("Custom symbols directory was not set")
            } else {
                logger.info("NDK detected. Custom symbols directory set: $customSymbolsDirectory.")
            }

            it.not()
        }
    }

    private fun hasCmakePath(androidExtension: AppExtension): Boolean {
        // Only the nullness of the configured path is checked. A non-null path counts as native
        // even if no file exists there.
        return androidExtension.externalNativeBuild.cmake.path?.let {
            logger.info("NDK detected. Cmake file exists in path ${it.path}.")
            true
        } ?: run {
            logger.debug("Cmake path is null. Cmake configuration doesn't exist.")
            false
        }
    }

    private fun hasNdkBuildPath(androidExtension: AppExtension): Boolean {
        return androidExtension.externalNativeBuild.ndkBuild.path?.let {
            logger.info("NDK detected. NdkBuild file exists in path ${it.path}.")
            true
        } ?: run {
            logger.debug("NdkBuild path is null. Cmake configuration doesn't exist.")
            false
        }
    }

    private fun isNativeProject(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension
    ): Boolean {
        // The || chain short-circuits, so once CMake is found, the ndk-build and custom-directory
        // checks and their log lines are skipped.
        return if (hasCmakePath(androidExtension) ||
            hasNdkBuildPath(androidExtension) ||
            hasCustomSymbolsDirectory(swazzlerExtension)
        ) {
            logger.info("Native project detected.")
            true
        } else {
            logger.debug("Native project not detected.")
            false
        }
    }

    private fun isReactNativeProject(): Boolean {
        return false
    }

    private fun isUnityProject(unitySymbolsDir: UnitySymbolsDir?): Boolean {
        // A null directory short-circuits before isDirPresent is called, so the result is false
        // without touching the filesystem.
        return (unitySymbolsDir != null && unitySymbolsDir.isDirPresent()).let {
            if (it) {
                logger.info("Unity symbols detected. Register symbols upload task for Unity process started.")
            } else {
                logger.debug("Unity symbols not detected")
            }

            it
        }
    }
}
