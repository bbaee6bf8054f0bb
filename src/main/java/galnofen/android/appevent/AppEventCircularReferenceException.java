/*
 * Declares the exception for a detected circular reference; only this package or a subclass can
 * build one.
 */
package galnofen.android.appevent;

import galnofen.android.GalnofenException;

/**
 * Thrown when a circular reference is detected.
 */
public class AppEventCircularReferenceException extends GalnofenException {
    /**
     * String.format template; the arguments A and B give "Circular reference detected: A <-> B".
     */
    public static final String CIRCULAR_REFERENCE = "Circular reference detected: %s <-> %s";

    protected AppEventCircularReferenceException(String message) {
        super(message);
    }

    protected AppEventCircularReferenceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
