/*
 * Unchecked base exception for plugin errors, so callers need not declare or catch it. Each
 * constructor forwards unchanged to the matching `RuntimeException` constructor.
 */
package io.embrace.android.gradle.swazzler.plugin;

/**
 * Exception superclass for exceptions arising from Swazzler.
 */
public class SwazzlerException extends RuntimeException {
    public SwazzlerException() {
    }

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public SwazzlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public SwazzlerException(Throwable cause) {
        super(cause);
    }
}
