package io.embrace.android.gradle.swazzler.plugin.knownissues

/**
 * A detectable build failure: isKnownIssue matches failure text and performAction reports it,
 * typically by throwing.
 */
abstract class KnownIssueListener {
    abstract val name: String
    /**
     * Set by the detector to the matched failure text before performAction runs.
     */
    var originalStacktrace: String? = null

    /**
     * Returns true if the known issue is the issue identified with the failure string
     */
    abstract fun isKnownIssue(failure: String): Boolean

    abstract fun performAction()
}
