package galnofen.android.impl.downloadmanager.exception;

import galnofen.android.GalnofenException;

/**
 * A download failed: I/O error, bad response or checksum mismatch.
 */
public class DownloadManagerException extends GalnofenException {

    protected DownloadManagerException(String message) {
        super(message);
    }

    protected DownloadManagerException(String message, Throwable t) {
        super(message, t);
    }
}
