/*
 * Shared scope for reporting on the IO dispatcher, with a SupervisorJob so one failed report does
 * not cancel the scope or other reports.
 */
package com.velsavio.madsandroidsdk.events.helper

import com.velsavio.madsandroidsdk.config.Configs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object EventsHelper {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Events are on unless the config turns them off. */
    fun isEnabled(): Boolean = Configs.config?.settings?.eventsEnabled ?: true
}
