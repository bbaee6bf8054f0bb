/*
 * Persists Intents as URI strings in a SQLite table reached through the Store, with one row per
 * text key. The constructor creates the table if needed. upsertIntent writes or replaces the row
 * for a key, getIntent parses the stored URI back into an Intent, and deleteIntent removes the
 * row.
 */
package galnofen.android.impl;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.net.URISyntaxException;

import galnofen.android.impl.services.Store;

public class IntentStore {
    private static final String SQL_TABLE = "InstallationTracker";
    /**
     * Columns are the key as primary key, the Intent's URI form, and the insertion time in
     * milliseconds.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + SQL_TABLE + "(id text not null, intent text not null, creats INTEGER, PRIMARY KEY (id));";
    /**
     * INSERT OR REPLACE means a second write under the same key overwrites the earlier intent and
     * timestamp.
     */
    private static final String SQL_INSERT_INTENT = "INSERT OR REPLACE INTO " + SQL_TABLE + "(id, intent, creats) VALUES (?,?,?);";
    /**
     * The key is formatted directly into the quoted literal, which is why getIntent and
     * deleteIntent pass it through escape first.
     */
    private static final String SQL_QUERY_INTENT = "SELECT intent FROM " + SQL_TABLE + " WHERE id = '%s' ;";
    private static final String SQL_DELETE_INTENT = "DELETE FROM " + SQL_TABLE + " WHERE id = '%s' ;";

    private final Store store;

    public IntentStore(Store store) {
        this.store = store;
        this.store.sql(SQL_CREATE_TABLE);
    }

    /**
     * Serializes the intent with toUri(0), the form getIntent parses back with flag 0. Any failure
     * is printed and the statement is closed in finally.
     */
    public void upsertIntent(String key, Intent intent) {
        final SQLiteStatement stmt = this.store.compileSqlStatement(SQL_INSERT_INTENT);
        try {
            stmt.bindString(1, key);
            stmt.bindString(2, intent.toUri(0));
            stmt.bindLong(3, System.currentTimeMillis());
            stmt.executeInsert();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Reads only the first row. Returns null when no row exists, the stored URI is null, or
     * parsing fails. The cursor is closed in every case that does not throw.
     */
    public Intent getIntent(String key) {
        Cursor cursor = this.store.query(String.format(SQL_QUERY_INTENT, escape(key)));
        Intent intent = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String uri = cursor.getString(0);
            if (uri != null) {
                try {
                    intent = Intent.parseUri(uri, 0);
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        cursor.close();
        return intent;
    }

    /**
     * Returns whatever store.sql reports for the delete statement.
     */
    public boolean deleteIntent(String key) {
        return this.store.sql(String.format(SQL_DELETE_INTENT, escape(key)));
    }

    // Doubles single quotes so the key stays inside its SQL string literal
    private static String escape(String key) {
        // A null key comes back as null, which String.format renders as the text "null" inside the
        // quotes.
        return key == null ? null : key.replace("'", "''");
    }
}
