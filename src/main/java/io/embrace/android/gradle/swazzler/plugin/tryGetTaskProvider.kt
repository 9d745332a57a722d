/*
 * Wraps tasks.named, which throws UnknownTaskException for an absent name, so callers get null
 * instead of having to catch it.
 */
package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * The provider of the task named [name], or null if the project has no such task. The task is not
 * realized.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Task> Project.tryGetTaskProvider(name: String): TaskProvider<T>? =
    try {
        // The cast is unchecked, so a wrong T surfaces only when the task is used.
        tasks.named(name) as TaskProvider<T>
    } catch (e: UnknownTaskException) {
        null
    }

/**
 * Same as [Project.tryGetTaskProvider], called with the project as first argument.
 */
@JvmName("tryGetTaskProviderOf")
fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? = project.tryGetTaskProvider(name)
