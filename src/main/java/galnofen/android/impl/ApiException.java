package galnofen.android.impl;

import galnofen.android.GalnofenException;

/**
 * Thrown when a server call cannot be built, sent or understood.
 */
public class ApiException extends GalnofenException {

    protected ApiException(String detailMessage) {
        super(detailMessage);
    }

    protected ApiException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
