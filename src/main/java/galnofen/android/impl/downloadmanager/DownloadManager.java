package galnofen.android.impl.downloadmanager;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.impl.Attachment;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.downloadmanager.adapter.EntryAdapter;
import galnofen.android.impl.downloadmanager.adapter.FileStorageEntryAdapter;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.impl.downloadmanager.exception.DownloadEntryNotFoundException;
import galnofen.android.impl.util.FileSystemHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * DownloadManager to manage download
 * Download entries are identified by their file name.
 * Pausing or cancelling a download against a resource will be affected by original download status
 * 1> Pausing or cancelling a download that does not exist will cause DownloadEntryNotFoundException to be thrown
 * 2> A CANCELED download entry can only be downloaded again as a new entry
 */
public class DownloadManager {

    private static final String GALNOFEN_FOLDER = "galnofen";
    private static final String GALNOFEN_DOWNLOADMANAGER_FOLDER = "downloads";
    private static final int PROGRESS_INTERVAL_MINIMUM = 10;
    private static final Logger LOGGER = new Logger(DownloadManager.class);
    /**
     * Static, so running tasks are shared by all DownloadManager instances: a file name is one
     * download process-wide.
     */
    private static final ConcurrentHashMap<String, DownloadTask> runningTasks
        = new ConcurrentHashMap<String, DownloadTask>();
    /**
     * Entries are never removed; one lock stays for each file name ever used.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> locks
        = new ConcurrentHashMap<String, ReentrantLock>();

    private ThreadPoolExecutor threadPoolExecutor;
    private Context context;
    private CallbackCenter callbackCenter;
    private EntryAdapter entryAdapter;

    /**
     * Constructor for DownloadManager
     *
     * @param context context of the android application
     */
    public DownloadManager(Context context, CallbackCenter callbackCenter) {
        // Default pool: 4 core and 4 max threads, 15 second keep-alive.
        this(new TaskThreadpoolExecutor(4, 4, 15L, TimeUnit.SECONDS), context, callbackCenter);
    }

    /**
     * Constructor for DownloadManager
     *
     * @param threadPoolExecutor thread pool used for download tasks
     * @param context            context of the android application
     */
    public DownloadManager(ThreadPoolExecutor threadPoolExecutor, Context context, CallbackCenter callbackCenter) {
        this.threadPoolExecutor = threadPoolExecutor;
        this.context = context;
        this.callbackCenter = callbackCenter;
        this.entryAdapter = new FileStorageEntryAdapter(context);
        // This is a system property, so on releases before Froyo it turns off HTTP keep-alive for
        // every connection in the process, not only downloads.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * synchronized so callers on this manager get the same lock object for a name.
     */
    private synchronized ReentrantLock getLock(String fileName) {
        if (!locks.containsKey(fileName)) {
            locks.put(fileName, new ReentrantLock());
        }
        return locks.get(fileName);
    }

    /**
     * Delegates with the attachment's file name, url, checksum and cargo; the overloads below use
     * only the file name.
     */
    public void download(Attachment messageAttachment) throws DownloadEntryAlreadyExistsException {
        this.download(messageAttachment.getFileName(),
                messageAttachment.getUrl(),
                messageAttachment.getChecksum(),
                messageAttachment.getCargo());
    }

    public void resume(Attachment messageAttachment) throws DownloadEntryNotFoundException {
        this.resume(messageAttachment.getFileName());
    }

    public void pause(Attachment messageAttachment) throws DownloadEntryNotFoundException {
        this.pause(messageAttachment.getFileName());
    }

    public void cancel(Attachment messageAttachment) throws DownloadEntryNotFoundException {
        this.cancel(messageAttachment.getFileName());
    }

    public List<DownloadEntry> query(Attachment messageAttachment) {
        return this.query(messageAttachment.getFileName());
    }

    /**
     * Create a new download entry
     * if entry with identifier does not exist or it is canceled, new download entry will be created.
     *
     * @param fileName file name to use as download entry identifier
     * @param url      complete url to download
     * @param checksum checksum used to validate downloaded file or to avoid duplicated download
     * @param cargo    cargo for download
     * @throws galnofen.android.impl.downloadmanager.exception.DownloadEntryAlreadyExistsException
     *          thrown when the download entry is already being downloaded, paused or downloaded
     */
    public void download(
        String fileName, String url, String checksum, JSONObject cargo)
        throws DownloadEntryAlreadyExistsException {

        // A held lock or a registered task means a download for this name is in progress.
        if (getLock(fileName).isLocked()
            || runningTasks.containsKey(fileName)) {
            throw ExceptionManager.newException(
                    DownloadEntryAlreadyExistsException.class,
                    "Download entry '" + fileName + "' is already being downloaded or downloaded");
        }
        Entry entry = this.entryAdapter.loadDownloadEntry(fileName);
        if (entry != null) {
            // Only a CANCELED entry is replaced by a new one. INIT falls to default and the loaded
            // entry is reused.
            switch (entry.getStatus()) {
                case DOWNLOADED:
                case PAUSED:
                case DOWNLOADING:
                    throw ExceptionManager.newException(
                            DownloadEntryAlreadyExistsException.class,
                            "Download entry '"
                            + fileName
                            + "' is already being downloaded or downloaded");
                case CANCELED:
                    entry = this.entryAdapter.createDownloadEntry(fileName, url, checksum, cargo);
                    break;
                default:
                    break;
            }
        } else {
            entry = this.entryAdapter.createDownloadEntry(fileName, url, checksum, cargo);
        }
        // The task is handed the shared lock, runningTasks and the executor. The boolean is false
        // for a fresh download and true when resuming.
        new DownloadTask(
            getLock(fileName),
            entry,
            this.callbackCenter,
            runningTasks,
            false,
            this.threadPoolExecutor);
    }

    /**
     * Resume an download entry from a previous paused state.
     * If there does not exists a download entry,
     * DownloadEntryNotFoundException will be triggered
     *
     * @param fileName key to identify the download entry
     * @throws galnofen.android.impl.downloadmanager.exception.DownloadEntryNotFoundException
     *          thrown when download entry is not found
     */
    public void resume(String fileName)
            throws DownloadEntryNotFoundException {
        Entry entry = this.entryAdapter.loadDownloadEntry(fileName);
        if (entry == null) {
            throw ExceptionManager.newException(
                    DownloadEntryNotFoundException.class,
                    "Download entry not found, not able to resume, fileName : "
                    + fileName);
        }
        // Only PAUSED entries resume. Any other status is logged and ignored without an exception.
        switch (entry.getStatus()) {
            case PAUSED:
                new DownloadTask(
                    getLock(fileName),
                    entry,
                    this.callbackCenter,
                    runningTasks,
                    true,
                    this.threadPoolExecutor);
                break;
            default:
                LOGGER.d("download entry is not paused, fileName:" + fileName);
        }
    }

    /**
     * Pause an downloadEntry according to identifier
     * A running download is flagged to pause. If there is no running download and
     * no persisted download entry, DownloadEntryNotFoundException is thrown.
     *
     * @param fileName key to identify the download entry
     * @throws galnofen.android.impl.downloadmanager.exception.DownloadEntryNotFoundException
     *          thrown when download entry is not found
     */
    public void pause(String fileName) throws DownloadEntryNotFoundException {
        // Pausing only sets a flag; this returns before the task stops. A persisted entry that is
        // not running is left unchanged.
        final DownloadTask downloadTask = runningTasks.get(fileName);
        if (downloadTask != null) {
            downloadTask.setShouldPause(true);
        } else {
            Entry entry = this.entryAdapter.loadDownloadEntry(fileName);
            if (entry == null) {
                throw ExceptionManager.newException(
                        DownloadEntryNotFoundException.class,
                        "Resource with this fileName are not being downloaded : " + fileName);
            }
        }
    }

    /**
     * Cancel an downloadEntry according to file name
     *
     * @param fileName Entry filename
     * @throws galnofen.android.impl.downloadmanager.exception.DownloadEntryNotFoundException
     *          thrown when download entry is not found
     */
    public void cancel(String fileName) throws DownloadEntryNotFoundException {
        // Returns only after the task has let go of the lock, so the cancel has taken effect
        // before the caller continues.
        if (runningTasks.containsKey(fileName)) {
            runningTasks.get(fileName).setShouldCancel(true);
            // wait for the running task to release the lock
            getLock(fileName).lock();
            getLock(fileName).unlock();
        } else {
            Entry entry = this.entryAdapter.loadDownloadEntry(fileName);
            if (entry == null) {
                throw ExceptionManager.newException(
                        DownloadEntryNotFoundException.class,
                        "Resource with this fileName are not being downloaded or downloaded : "
                                + fileName);
            }
            // Not running, so the persisted entry is deleted directly.
            entry.delete(true);
        }
    }

    /**
     * Pause all running download downloadEntry
     */
    public void pauseAll() {
        // Flags are set over a copy of the running tasks, not a live view.
        ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>(runningTasks.values());
        for (DownloadTask task : tasks) {
            task.setShouldPause(true);
        }
    }

    /**
     * Resume all download downloadEntry that are in paused state
     */
    public void resumeAll() {
        // resume throws only when no entry exists; entries that are not paused are already skipped
        // inside resume.
        String[] fileNames = this.entryAdapter.getFileNames();
        for (String fileName : fileNames) {
            try {
                resume(fileName);
            } catch (DownloadEntryNotFoundException e) {
                LOGGER.d("failed to resume fileName:" + fileName);
            }
        }
    }

    /**
     * Get all running and persisted download entries.
     *
     * @return list of download entries represented in DownloadEntry class
     */
    public List<DownloadEntry> query() {
        // Names come from the entry adapter only; a running task is listed only if the adapter
        // returns its name.
        String[] fileNames = this.entryAdapter.getFileNames();
        return this.query(fileNames);
    }

    /**
     * Get running and persisted download entries.
     * The entry of a running task is used if available, otherwise the persisted entry.
     *
     * @return list of download entries represented in DownloadEntry class
     */
    public List<DownloadEntry> query(String... fileNames) {
        List<DownloadEntry> downloadEntries = new ArrayList<DownloadEntry>();
        for (String fileName : fileNames) {
            Entry entry = null;

            // use entry returned by task if is available
            if (runningTasks.containsKey(fileName)) {
                entry = runningTasks.get(fileName).getEntry();
            }

            // use persisted entry if exist
            if (entry == null) {
                entry = this.entryAdapter.loadDownloadEntry(fileName);
            }

            // non-exist/unknown fileName is skipped
            if (entry != null) {
                // Each result wraps the entry and is not a copy.
                downloadEntries.add(new DownloadEntry(entry));
            }
        }
        return downloadEntries;
    }

    private DownloadManagerCallback getCallback() {
        return this.callbackCenter.getCallback(
            DownloadManagerCallback.class,
            this.callbackCenter.getChannelManager().getDefaultChannel(),
            this.callbackCenter.getChannelManager().getSystemChannel());
    }

    /**
     * A null filename returns the download folder itself; any other name is checked to stay inside
     * it.
     */
    public static File getExternalFile(String filename, Context context) {
        return (filename != null)
            ? resolveInDownloadFolder(context.getExternalFilesDir(null), filename)
            : new File(
                    context.getExternalFilesDir(null),
                    GALNOFEN_FOLDER + "/" + GALNOFEN_DOWNLOADMANAGER_FOLDER);
    }

    public static File getInternalFile(String filename, Context context) {
        return (filename != null)
            ? resolveInDownloadFolder(context.getFilesDir(), filename)
            : new File(
                context.getFilesDir(),
                GALNOFEN_FOLDER + "/" + GALNOFEN_DOWNLOADMANAGER_FOLDER);
    }

    /**
     * Canonical paths resolve ".." and links before the check. For example, with folder
     * base/galnofen/downloads, "../cfg" resolves to base/galnofen/cfg and is rejected. The
     * separator appended to the prefix also rejects a sibling such as base/galnofen/downloads2.
     */
    private static File resolveInDownloadFolder(File base, String filename) {
        File folder = new File(base, GALNOFEN_FOLDER + "/" + GALNOFEN_DOWNLOADMANAGER_FOLDER);
        File file = new File(folder, filename);
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(folderPath + File.separator)) {
                throw new IllegalArgumentException(
                    "File name is outside the download folder : " + filename);
            }
        } catch (IOException e) {
            // The IOException is turned into an unchecked exception, so callers need no checked
            // handling.
            throw new IllegalArgumentException("Invalid file name : " + filename, e);
        }
        return file;
    }

    /**
     * Chosen per call: the same name maps to an external or internal file depending on storage
     * availability at that moment.
     */
    public static File getFile(String filename, Context context) {
        return (FileSystemHelper.isExternalStorageAvailable(context))
            ? DownloadManager.getExternalFile(filename, context)
            : DownloadManager.getInternalFile(filename, context);
    }
}
