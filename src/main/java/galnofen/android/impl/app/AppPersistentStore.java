/*
 * Keeps apps on disk in one SQLite table keyed by app id, each row holding the app's JSON form
 * encrypted by the store's encryptor. upsertApp serializes, encodes as UTF-8 and encrypts before
 * writing, and getApp reverses those steps, so both must share the same serializer and encryptor.
 */
package galnofen.android.impl.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import galnofen.android.App;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class AppPersistentStore {
  private static final Logger LOGGER = new Logger(AppPersistentStore.class);

  private static final String TABLE                           = "App";
  private static final String UTF8                            = "UTF-8";
  private static final String SQL_CREATE_APP_TABLE            = "CREATE TABLE IF NOT EXISTS App(id text not null, data blob, PRIMARY KEY (id));";
  /**
   * INSERT OR REPLACE on the primary key means a second upsert with the same id overwrites the
   * earlier row instead of failing.
   */
  private static final String SQL_INSERT_APP                  = "INSERT OR REPLACE INTO " + TABLE + "(id, data) VALUES ( ? , ? );";
  private static final String SQL_QUERY_APP_WITH_APPID        = "SELECT data FROM " + TABLE + " WHERE id = '%s';";

  private final SerializerManager serializerManager;
  private final Store             store;

  public AppPersistentStore(SerializerManager serializerManager, Store store) {
    this.serializerManager = serializerManager;
    this.store = store;
    // The table is created with IF NOT EXISTS, so building several instances over the same store
    // keeps existing rows.
    this.store.sql(SQL_CREATE_APP_TABLE);
  }

  public void upsertApp(App app) {
    SQLiteStatement stmt = store.getDb().compileStatement(SQL_INSERT_APP);
    try {
      byte[] data = store.getEncryptor().encrypt(serializerManager.serialize(App.class, app).toString().getBytes(UTF8));
      stmt.bindString(1, app.getAppId());
      stmt.bindBlob(2, data);
      stmt.executeInsert();
    } catch (Exception e) {
      // Serialization, encryption or insert failures are only logged, so the caller gets no signal
      // that nothing was written.
      LOGGER.d(e);
    } finally {
      stmt.close();
    }
  }

  public App getApp(String appId) {
    // escape quotes so the id cannot break out of the SQL string literal
    Cursor c = store.query(String.format(SQL_QUERY_APP_WITH_APPID, String.valueOf(appId).replace("'", "''")));
    App app = null;
    // The id is the primary key, so at most one row matches; no matching row yields a null result.
    if (c.moveToFirst() && c.getCount() == 1) {
      try {
        byte[] encryptedData = c.getBlob(c.getColumnIndex("data"));
        byte[] decryptedData = store.getEncryptor().decrypt(encryptedData);
        String buffer = new String(decryptedData, UTF8);
        JSONObject node = new JSONObject(buffer);
        app = serializerManager.deserialize(App.class, node);
      } catch (Exception e) {
        // A row that fails to decrypt or parse is logged and the method returns null, as if the
        // app were absent.
        LOGGER.d(e);
      } finally {
        c.close();
      }
    } else {
      c.close();
    }
    
    return app;
  }
}
