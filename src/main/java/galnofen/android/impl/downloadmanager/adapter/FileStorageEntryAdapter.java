/*
 * Saves the state of each download Entry as one JSON file under the app's internal files directory
 * and reads it back whole. Entries are built with this adapter and the context. Loading, saving,
 * deleting and listing are synchronized on the adapter, so its own reads and writes of entry files
 * do not overlap. Errors while loading or saving are logged and become a null result or nothing at
 * all. Creating an entry turns an IOException into an IllegalStateException.
 */
package galnofen.android.impl.downloadmanager.adapter;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.impl.downloadmanager.Entry;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Stores each download entry as a JSON file in the app's files,
 * <code>galnofen/downloadentries/&lt;encoded file name&gt;.json</code>.
 */
public class FileStorageEntryAdapter extends EntryAdapter {

    private static final Logger LOGGER = new Logger(FileStorageEntryAdapter.class);
    private static final String ENTRIES_FOLDER = "galnofen/downloadentries";
    private static final String SUFFIX = ".json";
    private static final String CHARSET = "UTF-8";

    /**
     * These JSON field names are in every stored file. Renaming one makes existing files load
     * without that field.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_CHECKSUM = "checksum";
    private static final String KEY_CARGO = "cargo";
    private static final String KEY_EXPIRY = "expiry";
    private static final String KEY_CONTENT_LENGTH = "contentLength";
    private static final String KEY_HTTP_RESPONSE_HEADER = "httpResponseHeader";
    private static final String KEY_STATUS = "status";

    private final Context context;
    private final File folder;

    public FileStorageEntryAdapter(Context context) {
        this.context = context;
        // The folder is not created here. saveDownloadEntry creates it on the first save.
        this.folder = new File(context.getFilesDir(), ENTRIES_FOLDER);
    }

    @Override
    public synchronized Entry loadDownloadEntry(String fileName) {
        File file = getEntryFile(fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(read(file));
            // Absent url and checksum give null, and absent expiry and contentLength give 0. A
            // file without "status" throws from getString and is then treated as unreadable.
            return new Entry(this, context, fileName,
                    json.optString(KEY_URL, null),
                    json.optString(KEY_CHECKSUM, null),
                    json.optJSONObject(KEY_CARGO),
                    json.optLong(KEY_EXPIRY),
                    json.optLong(KEY_CONTENT_LENGTH),
                    json.optJSONObject(KEY_HTTP_RESPONSE_HEADER),
                    json.getString(KEY_STATUS));
        } catch (Exception e) {
            LOGGER.w("cannot load download entry, fileName:" + fileName, e);
            // Any read or parse error gives null, the same as a missing file, so callers cannot
            // tell a corrupt entry from an absent one.
            return null;
        }
    }

    @Override
    public Entry createDownloadEntry(String fileName, String url, String checksum, JSONObject cargo) {
        try {
            // Not synchronized and writes no JSON. The entry is stored only when it is saved.
            return new Entry(this, context, fileName, url, checksum, cargo);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the download file of " + fileName, e);
        }
    }

    @Override
    public synchronized String[] getFileNames() {
        List<String> fileNames = new ArrayList<String>();
        // list() returns null while the folder does not exist yet, and the result is then an empty
        // array.
        String[] names = folder.list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(SUFFIX)) {
                    try {
                        // Reverses getEntryFile by cutting ".json" and URL-decoding, e.g.
                        // "my+file.zip.json" gives "my file.zip". Files without the suffix are
                        // ignored.
                        fileNames.add(URLDecoder.decode(name.substring(0, name.length() - SUFFIX.length()), CHARSET));
                    } catch (IOException e) {
                        LOGGER.w(e);
                    }
                }
            }
        }
        return fileNames.toArray(new String[fileNames.size()]);
    }

    @Override
    public synchronized void saveDownloadEntry(Entry entry) {
        try {
            JSONObject json = new JSONObject();
            // With org.json, put with a null value removes the key. A null url, checksum, cargo or
            // header is therefore left out of the file and loads back as null.
            json.put(KEY_URL, entry.getUrl());
            json.put(KEY_CHECKSUM, entry.getChecksum());
            json.put(KEY_CARGO, entry.getCargo());
            json.put(KEY_EXPIRY, entry.getExpiry());
            json.put(KEY_CONTENT_LENGTH, entry.getContentLength());
            json.put(KEY_HTTP_RESPONSE_HEADER, entry.getHttpResponseHeader());
            // The status enum is stored by its name, and load passes that string back to the
            // Entry.
            json.put(KEY_STATUS, entry.getStatus().name());
            folder.mkdirs();
            write(getEntryFile(entry.getFileName()), json.toString());
        } catch (Exception e) {
            LOGGER.w("cannot save download entry, fileName:" + entry.getFileName(), e);
        }
    }

    @Override
    public synchronized void deleteDownloadEntry(Entry entry) {
        // The result of delete is ignored, so deleting an entry that has no file does nothing.
        // Only the JSON file is removed.
        getEntryFile(entry.getFileName()).delete();
    }

    private File getEntryFile(String fileName) {
        try {
            // URL-encoding turns any file name into one name inside the folder, e.g. "a/b" becomes
            // "a%2Fb.json" rather than a subfolder.
            return new File(folder, URLEncoder.encode(fileName, CHARSET) + SUFFIX);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8, matching write.
            return out.toString(CHARSET);
        } finally {
            in.close();
        }
    }

    private static void write(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, so each save replaces the whole stored
        // entry.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(CHARSET));
        } finally {
            out.close();
        }
    }
}
