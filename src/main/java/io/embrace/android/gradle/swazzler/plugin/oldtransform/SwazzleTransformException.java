/*
 * Carries a message and the underlying cause of a failed transform step.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

/**
 * A failure of the Swazzle transform; unchecked, like {@link SwazzlerException}, since the transform throws it
 * without a throws clause.
 */
public class SwazzleTransformException extends SwazzlerException {
    /**
     * Passes both to SwazzlerException, so the cause chain can still be walked, e.g. by
     * findRootCause.
     */
    public SwazzleTransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
