/*
 * Loads a book's content rows from the database, filling the database from a CSV asset first when
 * it holds none, and queues them for reading one at a time. When a key is given, the asset stream
 * is passed through AESDecryptor before CSV parsing. cacheContents must run before readNext or
 * peek return anything. readNext consumes the queue, can let registered read callbacks block a
 * read, and gives each role a stable color and a remembered icon. The queue and both role maps
 * persist across calls on one instance.
 */
package miveren.android.sdk.utils;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import miveren.android.sdk.MiverenReadCallback;
import miveren.android.sdk.Whatsbooks;
import miveren.android.sdk.models.Content;

public class BookContentProvider {

    private DatabaseHelper dbHelper;

    private FragmentActivity activity;

    private Queue<Content> contentQueue = new LinkedList<>();

    private Map<String,String> roleIconMap = new HashMap<>();

    private Map<String,Integer> roleColorMap = new HashMap<>();

    private static final String ROLE_COLOR_PREFIX = "characterColor";

    private static final int NUMBER_OF_ROLE_COLORS = 8;

    public BookContentProvider(FragmentActivity activity, DatabaseHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    /**
     * Returns true only when at least one row was added to the queue. The asset is parsed only
     * when the database returns an empty list for this book and language. A null result skips both
     * parsing and queueing and returns false. The queue is never cleared, so a second call appends
     * the same rows again.
     */
    public boolean cacheContents(String bookId, String language, String key) {
        List<Content> contents = dbHelper.getContents(bookId, language);
        if(contents != null && contents.isEmpty()) {
            InputStream is = null;
            CSVReader reader = null;
            try {
                is = activity.getAssets().open(bookId + ".csv");
                if(key != null) {
                    Reader r = AESDecryptor.decrypt(is, key);
                    reader = new CSVReader(r);
                } else {
                    reader = new CSVReader(new InputStreamReader(is));
                }
                List<String[]> records = reader.readAll();
                // drop the header row
                records.remove(0);
                dbHelper.insertContents(bookId,language,records);
            } catch (IOException e) {
                Log.e("MIVEREN", "Failed to read content csv for book: "+ bookId, e);
                return false;
            } catch (GeneralSecurityException e) {
                Log.e("MIVEREN", "Failed to read content csv for book: "+ bookId, e);
                return false;
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                    if(reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    Log.e("MIVEREN", "Failed to close input stream/reader.", e);
                }
            }
            // Reloads from the database so the queued Content objects come from the stored rows
            // rather than the raw CSV arrays.
            contents = dbHelper.getContents(bookId,language);
        }
        if(contents != null && !contents.isEmpty()) {
            contentQueue.addAll(contents);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Peeks before polling so that a refused read leaves the item in the queue. When count is
     * true, every read callback is invoked even after one refuses, and any refusal returns null
     * without consuming the item. An empty queue also returns null.
     */
    public Content readNext(boolean count) {
        Content c = contentQueue.peek();
        if(c != null) {
            if(count) {
                boolean allowed = true;
                Set<MiverenReadCallback> readCbs = Whatsbooks.getInstance().getReadCallbacks();
                for(MiverenReadCallback cb : readCbs) {
                    if(!cb.onRead(activity)) {
                        allowed = false;
                    }
                }
                if(!allowed) {
                    return null;
                }
            }
            Content next = contentQueue.poll();
            String role = next.getRole();
            if(role != null) {
                if(roleColorMap.containsKey(role)) {
                    next.setRoleColor(roleColorMap.get(role));
                } else {
                    // cycle through the characterColor1..N color resources
                    int personIndex = roleColorMap.size()%NUMBER_OF_ROLE_COLORS + 1;
                    // Indices run from 1 to 8. With 8 roles already mapped, 8 % 8 + 1 = 1, so the
                    // ninth distinct role shares characterColor1 with the first.
                    int resId = activity
                            .getResources().getIdentifier(ROLE_COLOR_PREFIX + personIndex,
                            "color", activity.getPackageName());
                    int color = ContextCompat.getColor(activity, resId);
                    roleColorMap.put(role,color);
                    next.setRoleColor(color);
                }

                // A row with its own icon replaces the role's remembered icon. Later rows for that
                // role without an icon take the most recently seen one.
                if(next.getIcon() != null) {
                    roleIconMap.put(role, next.getIcon());
                } else if (roleIconMap.containsKey(role)) {
                    next.setIcon(roleIconMap.get(role));
                }
            }
            return next;
        } else {
            return null;
        }
    }

    /**
     * Counts the items not yet consumed by readNext.
     */
    public int getAvailableCount() {
        return contentQueue.size();
    }

    /**
     * Returns the head without invoking callbacks or assigning a role color or icon, so a peeked
     * item may lack both until readNext returns it.
     */
    public Content peek() {
        return contentQueue.peek();
    }
}
