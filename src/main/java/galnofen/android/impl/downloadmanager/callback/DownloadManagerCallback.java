package galnofen.android.impl.downloadmanager.callback;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.downloadmanager.DownloadEntry;

/**
 * Progress of the downloads of the DownloadManager. Every listener hears of every
 * download; listeners pick theirs by file name.
 */
public interface DownloadManagerCallback extends Callback {

    void onDownloadStart(DownloadEntry downloadEntry);

    void onDownloadProgressChange(DownloadEntry downloadEntry, int progress);

    /**
     * @param exception null when the file was downloaded and its checksum matches
     */
    void onDownloadFinish(DownloadEntry downloadEntry, GalnofenException exception);

    void onDownloadPause(DownloadEntry downloadEntry);
}
