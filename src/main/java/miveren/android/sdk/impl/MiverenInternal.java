/*
 * Sets up the SDK at runtime. It initializes Fresco, loads style settings from a JSON asset into a
 * StyleProvider, and imports authors and books from CSV assets into the database on a background
 * AsyncTask. The import is skipped when the manifest's assets version matches the one saved in
 * SharedPreferences. Readiness is an AtomicBoolean that the import task sets, and isReady combines
 * it with the existence of a DatabaseHelper. Data queries go to the DatabaseHelper obtained from
 * the context and key on each call. Registered MiverenCallback listeners hear when initialization
 * ends and when reading starts or fails; readBook launches ReadActivity with the book parcelled
 * into the intent.
 */
package miveren.android.sdk.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import miveren.android.sdk.R;
import miveren.android.sdk.ReadActivity;
import miveren.android.sdk.MiverenCallback;
import miveren.android.sdk.MiverenReadCallback;
import miveren.android.sdk.models.Author;
import miveren.android.sdk.models.Book;
import miveren.android.sdk.utils.AESDecryptor;
import miveren.android.sdk.utils.DatabaseHelper;
import miveren.android.sdk.utils.StyleProvider;

public class MiverenInternal {
    private StyleProvider styleProvider;
    private Context context;
    private String key;

    /**
     * Set through setReadActivity so that finish can close the open reader; it is null until then.
     */
    private ReadActivity readActivity;

    /**
     * Insertion relies on HashSet, so registering the same listener twice keeps one entry and
     * notifies it once.
     */
    private Set<MiverenCallback> callbacks = new HashSet<>();
    private Set<MiverenReadCallback> readCallbacks = new HashSet<>();
    /**
     * Written on the UI thread in onPostExecute and read by isReady; it stays false until an
     * import succeeds or the stored version matches.
     */
    private AtomicBoolean isDataImported = new AtomicBoolean(false);

    public MiverenInternal(Context context, String key) {
        Fresco.initialize(context);

        this.context = context;
        this.key = key;

        // parse json config
        try {
            // Any failure here, such as a missing asset, an unreadable file or malformed JSON,
            // falls to the catch, which builds a StyleProvider from null; a config without a
            // "style" object also passes null through optJSONObject.
            InputStream is = context.getAssets().open(context.getString(R.string.file_json_config));
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            JSONObject configJson = new JSONObject(new String(buffer, "UTF-8"));
            styleProvider = new StyleProvider(configJson.optJSONObject("style"));
        } catch (Exception e) {
            styleProvider = new StyleProvider(null);
        }

        // skip the import if the stored assets version matches the manifest metadata
        String mdAssetsVersion = getMetadataAssetsVersion(context);
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
        String spAssetsVersion = sharedPref.getString(context.getString(R.string.shared_pref_assets_version), "");
        // Import is skipped only when a version was saved earlier and equals the manifest value:
        // saved "4" with manifest "4" skips, while saved "3" or nothing triggers a fresh import.
        // If the manifest has no value, "" is saved after import, so the empty check forces a
        // re-import on every launch.
        if (!spAssetsVersion.isEmpty() && spAssetsVersion.equals(mdAssetsVersion)) {
            isDataImported.set(true);
            if (!callbacks.isEmpty()) {
                for (MiverenCallback callback : callbacks) {
                    callback.onFinishInitialization();
                }
            }
        } else {
            // Runs asynchronously, so the constructor returns before data is available; callers
            // wait for onFinishInitialization or check isReady.
            new ImportBooksTask().execute();
        }
    }

    public boolean isReady() {
        // True only once data is imported, or known to be current, and a DatabaseHelper can be
        // obtained for this context and key.
        return DatabaseHelper.getInstance(context, key) != null && isDataImported.get();
    }

    /**
     * Each data accessor fetches the helper through getInstance on every call rather than keeping
     * it in a field.
     */
    public List<Book> getBooks() {
        return DatabaseHelper.getInstance(context, key).getAllBooks();
    }

    public List<Book> getBooksOrderByLastRead() {
        return DatabaseHelper.getInstance(context, key).getAllBooksOrderByLastRead();
    }

    public Book getBook(String bookId, String language) {
        return DatabaseHelper.getInstance(context, key).getBook(bookId, language);
    }

    public List<Author> getAuthors() {
        return DatabaseHelper.getInstance(context, key).getAuthors();
    }

    public Author getAuthor(String authorId) {
        return DatabaseHelper.getInstance(context, key).getAuthor(authorId);
    }

    public List<Integer> getHistory(List<Book> books) {
        return DatabaseHelper.getInstance(context, key).getHistory(books);
    }

    public Set<String> getTags() {
        return DatabaseHelper.getInstance(context, key).getTags();
    }

    public void updateHistory(Book book, int contentId, int readCount) {
        DatabaseHelper.getInstance(context, key).updateHistory(book, contentId, readCount);
    }

    public StyleProvider getStyleProvider() {
        return this.styleProvider;
    }

    public DatabaseHelper getDbHelper() {
        return DatabaseHelper.getInstance(context, key);
    }

    public void readBook(Activity activity, String bookId, String language, View nextButtonView, View disabledNextButtonView) {
        // Lookup uses both ID and language, the same pair that defines Book equality.
        Book book = getBook(bookId, language);
        if (book != null) {
            // Null views leave the buttons the StyleProvider already holds, so views from an
            // earlier call stay in effect.
            if (nextButtonView != null) {
                styleProvider.setNextbuttonView(nextButtonView);
            }
            if (disabledNextButtonView != null) {
                styleProvider.setDisabledNextbuttonView(disabledNextButtonView);
            }

            // ReadActivity receives the Book as a Parcelable under "book" inside a Bundle stored
            // as the "bundle" extra.
            Bundle bundle = new Bundle();
            bundle.putParcelable("book", book);
            Intent intent = new Intent(activity, ReadActivity.class);
            intent.putExtra("bundle", bundle);
            // Only the empty string is excluded; a null key is still put as an extra.
            if (!"".equals(key)) {
                intent.putExtra("key", key);
            }
            activity.startActivity(intent);

            // Listeners get onStartReading as soon as the activity is requested, not after it is
            // shown.
            if (!callbacks.isEmpty()) {
                for (MiverenCallback callback : callbacks) {
                    callback.onStartReading(book);
                }
            }
        } else {
            // An unknown ID and language pair produces onFailReading for each listener instead of
            // an exception to the caller.
            if (!callbacks.isEmpty()) {
                for (MiverenCallback callback : callbacks) {
                    callback.onFailReading(bookId, new Exception("No book found with the provided Book ID."));
                }
            }
        }
    }

    /**
     * Returns the live set, so the caller's changes affect who is notified.
     */
    public Set<MiverenCallback> getCallbacks() {
        return callbacks;
    }

    public void addCallback(MiverenCallback callback) {
        if (callback != null) {
            // add returns false for a listener already present, so duplicates are not notified
            // again; a new listener added after initialization is told at once, because the
            // import's notification loop has already run.
            boolean isNewCb = callbacks.add(callback);
            if (isNewCb && isReady()) {
                callback.onFinishInitialization();
            }
        }
    }

    public void setCallback(MiverenCallback callback) {
        // Replaces all listeners; passing null just empties the set, since addCallback ignores
        // null.
        callbacks.clear();
        addCallback(callback);
    }

    public void removeCallback(MiverenCallback callback) {
        if (callback != null) {
            callbacks.remove(callback);
        }
    }

    /**
     * Read callbacks are only stored and handed out here; this class never invokes them.
     */
    public Set<MiverenReadCallback> getReadCallbacks() {
        return readCallbacks;
    }

    public void addReadCallback(MiverenReadCallback callback) {
        if (callback != null) {
            readCallbacks.add(callback);
        }
    }

    public void setReadCallback(MiverenReadCallback callback) {
        readCallbacks.clear();
        addReadCallback(callback);
    }

    public void removeReadCallback(MiverenReadCallback callback) {
        if (callback != null) {
            readCallbacks.remove(callback);
        }
    }

    public void setReadActivity(ReadActivity readActivity) {
        this.readActivity = readActivity;
    }

    /**
     * Does nothing if no reader was registered through setReadActivity.
     */
    public void finish() {
        if (readActivity != null) {
            readActivity.finishSelf();
        }
    }

    private String getMetadataAssetsVersion(Context context) {
        // Kept as Object because a manifest meta-data value may come back as a number or a string;
        // String.valueOf turns either into text, e.g. integer 5 into "5".
        Object assetsVersion = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                assetsVersion = appInfo.metaData.get(context.getString(R.string.metadata_assets_version));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MIVEREN", "Failed to get assets version from metadata.");
        }
        // Returns "" when the entry is missing or the package lookup fails.
        return assetsVersion != null ? String.valueOf(assetsVersion) : "";
    }

    private boolean importBooksFromCsv() {
        boolean imported = false;
        Set<String> bookIds = new HashSet<>();

        CSVReader csvReader = null;
        try {
            // With a key, the asset passes through AESDecryptor before parsing; with a null key it
            // is read as plain text.
            if (key != null) {
                Reader reader = AESDecryptor.decrypt(context.getAssets().open(context.getString(R.string.file_csv_books)), key);
                csvReader = new CSVReader(reader);
            } else {
                csvReader = new CSVReader(new InputStreamReader(context.getAssets().open(context.getString(R.string.file_csv_books))));
            }

            List<String[]> rows = csvReader.readAll();
            // Drops the header row. An empty file makes this throw, and the catch turns that into
            // a false result before any table is cleared.
            rows.remove(0); //remove header

            // Existing books and contents are deleted only after the whole CSV has been read, so a
            // read or parse failure leaves the old data in place.
            DatabaseHelper.getInstance(context, key).deleteAllBooks();
            DatabaseHelper.getInstance(context, key).deleteAllContents();

            DatabaseHelper.getInstance(context, key).insertBooks(rows);

            for (String[] row : rows) {
                bookIds.add(row[0]);
            }

            imported = true;
        } catch (Exception exception) {
            Log.e("MIVEREN", "Failed to read books list csv.", exception);
        } finally {
            close(csvReader);
        }
        return imported;
    }

    private boolean importAuthorsFromCsv() {
        boolean imported = false;
        Set<String> authorIds = new HashSet<>();

        CSVReader csvReader = null;
        try {
            if (key != null) {
                Reader reader = AESDecryptor.decrypt(context.getAssets().open(context.getString(R.string.file_csv_authors)), key);
                csvReader = new CSVReader(reader);
            } else {
                csvReader = new CSVReader(new InputStreamReader(context.getAssets().open(context.getString(R.string.file_csv_authors))));
            }

            List<String[]> rows = csvReader.readAll();
            rows.remove(0); //remove header

            // Only the authors table is cleared here; books and contents are handled by
            // importBooksFromCsv.
            DatabaseHelper.getInstance(context, key).deleteAllAuthors();
            DatabaseHelper.getInstance(context, key).insertAuthors(rows);

            for (String[] row : rows) {
                authorIds.add(row[0]);
            }

            imported = true;
        } catch (Exception exception) {
            Log.e("MIVEREN", "Failed to read authors list csv.", exception);
        } finally {
            close(csvReader);
        }
        return imported;
    }

    /**
     * Null-safe, so finally blocks can call it when the reader was never created; close errors are
     * logged, not thrown.
     */
    private static void close(CSVReader csvReader) {
        if (csvReader != null) {
            try {
                csvReader.close();
            } catch (IOException exception) {
                Log.e("MIVEREN", "Failed to close csv.", exception);
            }
        }
    }

    /**
     * Runs the CSV imports off the UI thread and reports back on it; execute is called with no
     * parameters.
     */
    private class ImportBooksTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // Authors are imported before books, and both imports run even if the first fails; the
            // result is true only when both succeed.
            boolean isAuthorsImported = importAuthorsFromCsv();
            boolean isBooksImported = importBooksFromCsv();

            return isAuthorsImported && isBooksImported;
        }

        @Override
        protected void onPostExecute(Boolean isImportSuccess) {
            super.onPostExecute(isImportSuccess);

            Log.d("MIVEREN", "Finished import tasks:" + isImportSuccess);

            // Runs on the UI thread. The flag is set before listeners are notified, so isReady
            // answers correctly inside onFinishInitialization.
            isDataImported.set(isImportSuccess);
            if (isImportSuccess) {
                // The manifest version is saved only after a successful import, so a failed import
                // is retried on the next launch; commit writes synchronously.
                String mdAssetsVersion = getMetadataAssetsVersion(context);
                SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.shared_pref_key), Context.MODE_PRIVATE);
                sharedPref.edit().putString(context.getString(R.string.shared_pref_assets_version), mdAssetsVersion).commit();
            }

            // Listeners are notified whether or not the import succeeded; they can check isReady
            // to tell the two cases apart.
            if (!callbacks.isEmpty()) {
                for (MiverenCallback callback : callbacks) {
                    callback.onFinishInitialization();
                }
            }
        }
    }
}
