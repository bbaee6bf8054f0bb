package galnofen.android.impl.downloadmanager.adapter;

import galnofen.android.impl.downloadmanager.Entry;

import org.json.JSONObject;

/**
 * Keeps the download entries of the DownloadManager, one per file name.
 */
public abstract class EntryAdapter {

    /**
     * @return the stored entry of the file name, or null if there is none
     */
    public abstract Entry loadDownloadEntry(String fileName);

    /**
     * Creates a new entry (and its empty download file); it is stored on its first save.
     */
    public abstract Entry createDownloadEntry(String fileName, String url, String checksum, JSONObject cargo);

    /**
     * @return the file names of all stored entries
     */
    public abstract String[] getFileNames();

    public abstract void saveDownloadEntry(Entry entry);

    public abstract void deleteDownloadEntry(Entry entry);
}
