/*
 * Shared SDK helpers: the app context, a coroutine scope on the main thread, and logging to Logcat
 * under one tag.
 */
package com.velsavio.madsandroidsdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.velsavio.madsandroidsdk.config.LogMessages
import com.velsavio.oneringandroid.logger.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executor

object MediationUtils {
    private const val TAG = "MAds"

    /**
     * Volatile so a context set on one thread is seen by the others.
     */
    @Volatile var context: Context? = null

    /** Runs on the main thread, where the mediation's ads are used. */
    internal val mainScope = CoroutineScope(
        SupervisorJob() + Executor { Handler(Looper.getMainLooper()).post(it) }.asCoroutineDispatcher()
    )

    fun log(level: LogLevel, message: String) {
        // NONE drops the message; any other level goes to Log.println with its own priority.
        if (level != LogLevel.NONE) {
            Log.println(level.priority, TAG, message)
        }
    }

    fun logFromMessages(level: LogLevel, message: LogMessages, vararg args: Any?) {
        // String.format fills the template's specifiers from args in order.
        log(level, message.template.format(*args))
    }
}
