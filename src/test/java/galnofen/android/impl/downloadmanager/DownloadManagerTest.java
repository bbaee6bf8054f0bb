/*
 * Runs DownloadManager against a local BackendServer, with a test listener on the system channel
 * that hands a NetworkStatus to each UpdateNetworkStatusCallback as it is added. Each test puts a
 * 300 KiB random file on the server, starts a download and blocks on the Recorder's queue for one
 * end event per download. It then calls awaitIdle before querying entries, so the download task
 * has finished with them. Pause and cancel are triggered from inside the first progress report.
 */
package galnofen.android.impl.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.concurrent.TaskThreadpoolExecutor;
import galnofen.android.impl.downloadmanager.callback.DownloadManagerCallback;
import galnofen.android.impl.downloadmanager.exception.DownloadEntryAlreadyExistsException;
import galnofen.android.impl.downloadmanager.exception.DownloadEntryNotFoundException;
import galnofen.android.impl.downloadmanager.exception.DownloadManagerCancelException;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.backend.BackendServer;

/**
 * Downloads from the backend replacement, with the DownloadManager held as the SDK's services hold it:
 * its tasks start when the network status reaches them on the system channel, and its progress goes
 * to the DownloadManagerCallbacks of the callback center.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** Records the calls; the action, if any, runs at the first progress report (on the download thread). */
    static class Recorder implements DownloadManagerCallback {
        /**
         * Each end is queued as fileName:outcome, where outcome is ok, paused or the exception's
         * simple name, so the test thread can block on it.
         */
        final BlockingQueue<String> ends = new LinkedBlockingQueue<String>();
        /**
         * getAndSet(null) makes the action run at most once, on the first progress report.
         */
        final AtomicReference<Runnable> onFirstProgress = new AtomicReference<Runnable>();

        @Override
        public void onDownloadStart(DownloadEntry downloadEntry) {
        }

        @Override
        public void onDownloadProgressChange(DownloadEntry downloadEntry, int progress) {
            Runnable action = onFirstProgress.getAndSet(null);
            if (action != null) {
                action.run();
            }
        }

        @Override
        public void onDownloadFinish(DownloadEntry downloadEntry, GalnofenException exception) {
            ends.add(downloadEntry.getFileName() + ":" + (exception == null ? "ok" : exception.getClass().getSimpleName()));
        }

        @Override
        public void onDownloadPause(DownloadEntry downloadEntry) {
            ends.add(downloadEntry.getFileName() + ":paused");
        }

        String awaitEnd() throws InterruptedException {
            // Waits up to 20 seconds; a null from poll means no end came and fails the test.
            String end = ends.poll(20, TimeUnit.SECONDS);
            assertTrue("no end of download reported", end != null);
            return end;
        }
    }

    private BackendServer server;
    private TaskThreadpoolExecutor executor;
    private DownloadManager manager;
    private Recorder recorder;
    private byte[] content;
    private String md5;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer("app", "secret");
        server.start();
        final Context context = RuntimeEnvironment.getApplication();
        CallbackCenter callbackCenter = new CallbackCenter(context);
        // what the network status handler does for each new network status listener
        callbackCenter.addCallbackToSystemChannel(new CallbackChangeCallback() {
            @Override
            public void onCallbackAdd(Callback callback) {
                // Only network status callbacks get the status; other additions, such as the
                // recorder, are ignored.
                if (callback instanceof UpdateNetworkStatusCallback) {
                    ((UpdateNetworkStatusCallback) callback).onUpdateNetworkStatus(new NetworkStatus(context));
                }
            }

            @Override
            public void onCallbackRemove(Callback callback) {
            }
        });
        recorder = new Recorder();
        callbackCenter.addCallback(recorder);
        executor = new TaskThreadpoolExecutor(0, 1, 15L, TimeUnit.SECONDS);
        manager = new DownloadManager(executor, context, callbackCenter);
        // 300 KiB from a Random seeded with 7, so the content is the same on every run; the pause
        // and cancel tests need at least one progress report before the end.
        content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        // MD5 of the content as 32 lowercase, zero-padded hex digits, the form download takes as
        // its checksum.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdownNow();
    }

    /** Waits until the download thread has left its task. */
    private void awaitIdle() throws Exception {
        executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    private DownloadEntry only(String fileName) {
        List<DownloadEntry> entries = manager.query(fileName);
        // Exactly one entry per file name is expected; the helper fails otherwise.
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    @Test
    public void downloadFetchesTheFileChecksItAndRefusesItTwiceUntilCancelled() throws Exception {
        String url = server.putFile("book.bin", content);
        // The JSON cargo is stored with the entry and read back after the download.
        manager.download("book.bin", url, md5, new JSONObject().put("book", "EN1"));

        assertEquals("book.bin:ok", recorder.awaitEnd());
        awaitIdle();
        DownloadEntry entry = only("book.bin");
        assertEquals(DownloadEntry.STATUS.DOWNLOADED, entry.getStatus());
        assertEquals("EN1", entry.getCargo().getString("book"));
        assertArrayEquals(content, Files.readAllBytes(entry.getFile().toPath()));
        assertEquals(1, manager.query().size());
        // A finished entry under the same name makes a second download throw
        // DownloadEntryAlreadyExistsException.
        assertThrows(DownloadEntryAlreadyExistsException.class, () -> manager.download("book.bin", url, md5, null));

        // Cancel removes the entry and its file, after which the same name downloads again.
        manager.cancel("book.bin");
        assertTrue(manager.query("book.bin").isEmpty());
        assertFalse(entry.getFile().exists());
        manager.download("book.bin", url, md5, null);
        assertEquals("book.bin:ok", recorder.awaitEnd());
    }

    @Test
    public void wrongChecksumOrMissingFileFailsAndLeavesNoEntry() throws Exception {
        String url = server.putFile("bad.bin", content);
        // A checksum that cannot match the content ends the download with
        // DownloadManagerException.
        manager.download("bad.bin", url, "0123456789abcdef0123456789abcdef", null);
        assertEquals("bad.bin:DownloadManagerException", recorder.awaitEnd());

        // No file was put under missing.bin and no checksum is given; this download must also end
        // with DownloadManagerException.
        manager.download("missing.bin", server.getBaseUrl() + "files/missing.bin", null, null);
        assertEquals("missing.bin:DownloadManagerException", recorder.awaitEnd());
        awaitIdle();
        // Neither failed name leaves an entry behind.
        assertTrue(manager.query("bad.bin", "missing.bin").isEmpty());
    }

    @Test
    public void pausedDownloadIsKeptAndResumesToTheWholeFile() throws Exception {
        String url = server.putFile("paused.bin", content);
        // Pause runs on the download thread inside the first progress report; the download must
        // then end with a pause event instead of finishing.
        recorder.onFirstProgress.set(() -> {
            try {
                manager.pause("paused.bin");
            } catch (DownloadEntryNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        manager.download("paused.bin", url, md5, null);
        assertEquals("paused.bin:paused", recorder.awaitEnd());
        awaitIdle();
        assertEquals(DownloadEntry.STATUS.PAUSED, only("paused.bin").getStatus());

        // Resuming must end ok with bytes equal to the whole original file.
        manager.resume("paused.bin");
        assertEquals("paused.bin:ok", recorder.awaitEnd());
        assertArrayEquals(content, Files.readAllBytes(only("paused.bin").getFile().toPath()));
    }

    @Test
    public void cancelStopsARunningDownloadAndDeletesItsFile() throws Exception {
        String url = server.putFile("cancelled.bin", content);
        // Cancel runs inside the first progress report; the download must end with
        // DownloadManagerCancelException.
        recorder.onFirstProgress.set(() -> {
            try {
                manager.cancel("cancelled.bin");
            } catch (DownloadEntryNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        manager.download("cancelled.bin", url, md5, null);
        assertEquals("cancelled.bin:" + DownloadManagerCancelException.class.getSimpleName(), recorder.awaitEnd());
        awaitIdle();
        // The first query still returns the cancelled entry, with status CANCELED and no file, and
        // the test then expects the next query to come back empty.
        DownloadEntry entry = only("cancelled.bin");
        assertEquals(DownloadEntry.STATUS.CANCELED, entry.getStatus());
        assertFalse(entry.getFile().exists());
        assertTrue(manager.query("cancelled.bin").isEmpty());
    }

    @Test
    public void unknownEntriesCannotBePausedResumedOrCancelled() throws Exception {
        // pause, resume and cancel on a name never downloaded each throw
        // DownloadEntryNotFoundException.
        assertThrows(DownloadEntryNotFoundException.class, () -> manager.pause("unknown.bin"));
        assertThrows(DownloadEntryNotFoundException.class, () -> manager.resume("unknown.bin"));
        assertThrows(DownloadEntryNotFoundException.class, () -> manager.cancel("unknown.bin"));
    }
}
