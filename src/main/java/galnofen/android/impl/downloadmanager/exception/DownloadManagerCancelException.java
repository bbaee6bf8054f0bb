/*
 * A GalnofenException subtype with protected constructors, so it can be created only from its
 * package or a subclass.
 */
package galnofen.android.impl.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * A running download was cancelled.
 */
public class DownloadManagerCancelException extends GalnofenException {

    protected DownloadManagerCancelException(String message) {
        super(message);
    }

    protected DownloadManagerCancelException(String message, Throwable t) {
        super(message, t);
    }
}
