package galnofen.android.impl.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * No download entry is known for the file name.
 */
public class DownloadEntryNotFoundException extends GalnofenException {

    protected DownloadEntryNotFoundException(String message) {
        super(message);
    }

    protected DownloadEntryNotFoundException(String message, Throwable t) {
        super(message, t);
    }
}
