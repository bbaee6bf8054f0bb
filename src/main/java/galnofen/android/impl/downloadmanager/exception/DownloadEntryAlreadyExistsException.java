package galnofen.android.impl.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * A download was requested for a file name that is being downloaded, paused or downloaded.
 */
public class DownloadEntryAlreadyExistsException extends GalnofenException {

    protected DownloadEntryAlreadyExistsException(String message) {
        super(message);
    }

    protected DownloadEntryAlreadyExistsException(String message, Throwable t) {
        super(message, t);
    }
}
