package galnofen.android.impl.downloadmanager;

import java.io.File;

import org.json.JSONObject;

/**
 * Information of a DownloadEntry to expose attribute about a downloadEntry.
 * To create a DownloadEntry, please use {@link DownloadManager#download}
 *
 * @see DownloadManager
 *
 */
public class DownloadEntry {
    /**
     * Names must match the status names of Entry one for one; getStatus converts by name, and a
     * missing name throws IllegalArgumentException.
     */
    public enum STATUS {
        INIT,
        PAUSED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELED
    }

    /**
     * Internal object used for download status, progress and persisting.
     * DownloadEntry is just a readonly wrapper of that object
     */
    private Entry entry;

    /**
     * Constructor for DownloadEntry
     *
     * @param entry persist object used for download status, progress and persisting.
     */
    public DownloadEntry(Entry entry) {
        // No snapshot is taken; every getter reads the entry at call time, so values follow later
        // changes to it.
        this.entry = entry;
    }

    /**
     * Get identifier of the download entry.
     * The filename is the unique key to identify the download.
     *
     * @return file name
     */
    public String getFileName() {
        return this.entry.getFileName();
    }

    /**
     * Get url of such download entry
     *
     * @return url used for this downloaded entry
     */
    public String getUrl() {
        return this.entry.getUrl();
    }

    /**
     * Get checksum of the download file.
     *
     * @return checksum
     */
    public String getChecksum() {
        return this.entry.getChecksum();
    }

    /**
     * Cargo of the download entry
     *
     * @return Cargo of the download entry, or an empty object if there is none
     */
    public JSONObject getCargo() {
        // When the entry has no cargo, a new empty object is returned on each call, and changes to
        // it are not kept.
        return (this.entry.getCargo() == null) ? new JSONObject() : this.entry.getCargo();
    }

    /**
     * Get handle to the downloaded file.
     *
     * @return File handle of the downloaded item.
     */
    public File getFile() {
        return this.entry.getDownloadFile();
    }

    /**
     * Check if the downloaded file is expired.
     *
     * @return Is the downloaded file expired.
     */
    public boolean isExpired() {
        return this.entry.isExpired();
    }

    /**
     * Retrieve downloaded item status
     *
     * @return status If status is
     *         DOWNLOADED then meaning file download completed successfully.
     */
    public STATUS getStatus() {
        // Converted by constant name, not by ordinal.
        return STATUS.valueOf(this.entry.getStatus().toString());
    }

    /**
     * Get content type of the downloaded url
     *
     * @return content type (MIME)
     */
    public String getContentType() {
        return this.entry.getContentType();
    }
}
