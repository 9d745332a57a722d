package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Action executed when the build finished.
 * This Build Event listener will look for failures in the [BuildResult] and match them with known issues.
 * use [addKnownIssueListener] for adding known issues
 */
class KnownIssuesAction(vararg issuesListeners: KnownIssueListener) : Action<BuildResult> {
    private val logger = Logger.newLogger(KnownIssuesAction::class.java)
    /**
     * Stored as a set, so adding the same listener instance twice has no effect.
     */
    private val listeners: MutableSet<KnownIssueListener> = issuesListeners.toMutableSet()

    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        listeners += knownIssueListener
    }

    /**
     * Only the root cause message is matched; a failure whose root cause has no message is
     * ignored.
     */
    override fun execute(buildResult: BuildResult) {
        buildResult.failure?.let {
            val rootCause = it.findRootCause()
            for (listener in listeners) {
                val message = rootCause.message
                if (message != null && listener.isKnownIssue(message)) {
                    logger.warn("Known issue=${listener.name} has been detected")
                    listener.originalStacktrace = message
                    // Every matching listener is acted on in turn, but a listener that throws
                    // stops the loop, so later matches are never reached.
                    listener.performAction()
                }
            }
        }
    }
}
