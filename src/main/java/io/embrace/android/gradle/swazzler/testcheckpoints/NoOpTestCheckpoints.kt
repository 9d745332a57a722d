package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * An empty implementation of [SwazzlerTestCheckPoints] that does nothing.
 */
class NoOpTestCheckpoints : SwazzlerTestCheckPoints {
    /**
     * Used when checkpoints are disabled, so callers need no enabled check.
     */
    override fun setProperty(key: String, value: String) {
        // no op
    }

    override fun addPropertyItem(key: String, value: String) {
        // no op
    }
}
