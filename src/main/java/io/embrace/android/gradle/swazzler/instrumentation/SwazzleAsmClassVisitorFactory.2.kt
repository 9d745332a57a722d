package io.embrace.android.gradle.swazzler.instrumentation

import io.embrace.android.gradle.swazzler.Logger

/**
 * File-level logger scoped to the factory class, shared by the whole file.
 */
private val logger =
    Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
