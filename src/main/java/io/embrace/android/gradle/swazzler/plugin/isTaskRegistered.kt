package io.embrace.android.gradle.swazzler.plugin

import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.tasks.TaskProvider

/**
 * A provider found by [tryGetTaskProvider] stands for a registered task; null means none.
 */
fun TaskProvider<*>?.isTaskRegistered(): Boolean = this != null

/**
 * Same as [TaskProvider.isTaskRegistered], called with the provider as argument.
 */
@JvmName("isProviderRegistered")
fun isTaskRegistered(taskProvider: TaskProvider<*>?): Boolean = taskProvider.isTaskRegistered()

/**
 * Whether the project has the task of [variantName] named by [taskPrefix], e.g. ndkUploadTask and
 * release give ndkUploadTaskRelease.
 */
fun isTaskRegistered(project: Project, taskPrefix: String, variantName: String): Boolean =
    project.tasks.names.contains(taskPrefix + StringUtils.capitalize(variantName))
