/*
 * Lets the shared checkpoints object be reached from the project through its extensions.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Project extension that holds the shared [SwazzlerTestCheckPoints].
 */
open class TestCheckpointsExtension(objectFactory: ObjectFactory) {
    /**
     * Has no value until something sets it.
     */
    val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objectFactory.property(SwazzlerTestCheckPoints::class.java)
}
