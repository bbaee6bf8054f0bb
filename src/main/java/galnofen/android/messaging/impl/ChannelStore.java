/*
 * Caches channels in a local SQL table keyed by channel id. upsertChannel serializes a channel to
 * JSON, encrypts its UTF-8 bytes with the store's encryptor and writes them with the current time;
 * getChannel reverses those steps for one id. The constructor creates the table, so both methods
 * can be called as soon as the object exists.
 */
package galnofen.android.messaging.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.Channel;

import org.json.JSONObject;

public class ChannelStore {

  private static final Logger LOGGER = new Logger(ChannelStore.class);

  private static final String TABLE_CHANNEL = "MessagingChannel";
  private static final String UTF8 = "UTF-8";
  
  /**
   * id is the primary key, so there is at most one row per channel; creats holds the write time in
   * epoch milliseconds.
   */
  private static final String SQL_CREATE_CHANNEL_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL + "(" +
	          "id text not null, " + 
	          "data blob, " + 
	          "creats BIGINT, " +
          "PRIMARY KEY (id));";  
  
  /**
   * INSERT OR REPLACE turns a second write for the same id into an overwrite, refreshing both data
   * and creats.
   */
  private static final String SQL_INSERT_CHANNEL = "INSERT OR REPLACE INTO " + TABLE_CHANNEL + 
          "(id, " +
          "data, " +
          "creats) " +
          "VALUES ( ? , ? , ? );";  

  private static final String SQL_QUERY_CHANNEL_WITH_CHANNELID = "SELECT " +
          "data " +
          "FROM " + TABLE_CHANNEL +
          " WHERE id = '%s';";
  
  private static final String SQL_DELETE_EXPIRED_WITH_CHANNEL = "DELETE FROM " + TABLE_CHANNEL + 
          " WHERE creats > ?;";  
	  
  private static final String SQL_QUERY_CHANNEL_WITH_CHANNELID_NOT_EXPIRED = "SELECT " +
          "data " +
          "FROM " + TABLE_CHANNEL +
          " WHERE id = '%s' AND creats > ?;";  
  
  private final SerializerManager serializerManager;
  private final Store store;

  public ChannelStore(SerializerManager serializerManager, Store store) {
      this.serializerManager = serializerManager;
      this.store = store;
      store.sql(SQL_CREATE_CHANNEL_TABLE);
  }

  public void upsertChannel(Channel c) {
    SQLiteStatement stmt = store.getDb().compileStatement(SQL_INSERT_CHANNEL);
    try {
      JSONObject channelJson = serializerManager.serialize(Channel.class, c);

      String jsonString = channelJson.toString();
      byte[] data = store.getEncryptor().encrypt(jsonString.getBytes(UTF8));
      stmt.bindString(1, c.getChannelId());
      stmt.bindBlob(2, data);
      // Write time from the device clock, in milliseconds.
      stmt.bindLong(3, System.currentTimeMillis());

      stmt.executeInsert();
    } catch (Exception e) {
      // Serialization, encryption or SQL failures are logged and dropped; the caller is not told
      // that the channel was not stored.
      LOGGER.w("Cannot store channel", e);
    } finally {
      // Closed in finally so the compiled statement is released on success and on failure.
      stmt.close();
    }
  }
  
  public Channel getChannel(String channelId) {
      Channel channel = null;
      // Escape single quotes so the id cannot break out of the SQL literal
      String escapedChannelId = channelId == null ? null : channelId.replace("'", "''");
      // A null id is formatted as the text null, so the query then looks for a row whose id is the
      // string null.
      Cursor c = store.query(String.format(SQL_QUERY_CHANNEL_WITH_CHANNELID, escapedChannelId));
     
      // When no row matches, the result stays null.
      if (c.moveToFirst() && c.getCount() == 1) {
          try { 
              // Any failure to decrypt, decode or deserialize is swallowed and also yields null.
              byte[] decryptedData = store.getEncryptor().decrypt(c.getBlob(c.getColumnIndex("data")));                 
              String buffer = new String(decryptedData, UTF8);                
              JSONObject jsonObject = new JSONObject(buffer);
              channel = serializerManager.<Channel>deserialize(Channel.class, jsonObject);
          } catch (Exception e) {
          }
      }
      c.close();
      
      return channel;
  }
}
