/*
 * Persists string key/value pairs in a SQL database reached through the injected Store, with one
 * table per namespace whose name is the namespace followed by "Kv". Every write passes the value
 * through the store's encryptor and every read decrypts it, so callers only see plain strings.
 * Tables are created lazily on first use and remembered in an in-memory list so the CREATE
 * statement runs once per namespace per instance. Two private routines move data from
 * SharedPreferences and from encrypted JSON files under the app's files directory into these
 * tables.
 */
package galnofen.android.impl.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.Configuration;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueStore {
    /**
     * String.format pattern for table names: namespace "DeviceId" gives table "DeviceIdKv".
     */
    private static final String DATABASE_KEY_VALUE_TABLE_NAME = "%sKv";

    /**
     * key is the primary key, so the INSERT OR REPLACE below overwrites an existing row instead of
     * adding a second one for the same key.
     */
    private static final String STORE_SQL_CREATE_KV_TABLE = "CREATE TABLE IF NOT EXISTS %s ( key TEXT, value BLOB, PRIMARY KEY ( key ));";
    private static final String STORE_SQL_INSERT_KV = "INSERT OR REPLACE INTO %s ( key, value ) VALUES ( ? , ? );";
    private static final String STORE_SQL_REMOVE_KV = "DELETE FROM %s WHERE key = ?;";
    private static final String STORE_SQL_SELECT_KV = "SELECT value FROM %s WHERE key = ?;";
    
    // Data storage constants.
    private static final String GALNOFEN_FOLDER = "galnofen";
    private static final String GALNOFEN_STORE_FOLDER = "persistentStore";
    private static final String KEY_DATA = "GalnofenStoreData";
    private static final String KEY_VERSION = "GalnofenStoreVersion";

    
    private Logger LOGGER = new Logger(KeyValueStore.class, "KeyValueStore");

    /**
     * A name is added only after its CREATE statement has been issued, and nothing in this class
     * removes names.
     */
    private ArrayList<String> existingTableNames; //prevents multiple checks regarding table exists
    private final Store store;
    private Configuration configuration;
    private Context context;
    private File persistStoreDir;
    
    public KeyValueStore(Store store, Context context, Configuration configuration) {
	this.existingTableNames = new ArrayList<String>();
	this.store = store;
	this.configuration = configuration;
	this.context = context;
	// load() has an empty body, so construction touches neither the database nor the file system.
	load();
    }
    
    public KeyValueStore(Store store, GalnofenContext galnofenContext) {
	this(store, galnofenContext.getContext(), galnofenContext.getConfiguration());
    }

    private void load() {
    }
    
    /**
     * Reads the key from oldNS and, if found, copies it into the namespace named by the owner's
     * simple class name (an owner of class a.b.Foo writes to table FooKv), then deletes it from
     * oldNS; the loaded value is returned either way, null when absent.
     */
    public String migrateAndGet(String key, String oldNS, Object owner) {
	String loaded = getFromDb(oldNS, key);
	if (loaded != null) {
	    save(key, loaded, owner.getClass().getSimpleName());
	    remove(key, oldNS);
	}
	return loaded;
    }
    
    /**
     * Synchronized because existingTableNames is a plain ArrayList shared by all callers that
     * resolve a table.
     */
    private synchronized void ensureTableExist(String tableName) {
	if (!existingTableNames.contains(tableName)) {
	    store.sql(String.format(STORE_SQL_CREATE_KV_TABLE, tableName));
	    existingTableNames.add(tableName);
	}
    }
    
    /**
     * Failures are logged as warnings and swallowed, so callers cannot tell whether the row was
     * deleted.
     */
    public void remove(String key, String namespace) {
	try {
	    removeFromDB(namespace, key);
	} catch (Exception exc) {
	    LOGGER.w(exc);
	}
    }
    
    /**
     * Returns every key in the namespace in cursor order, or an empty list if the table is empty
     * or the query fails.
     */
    public List<String> getKeys(String namespace) {
	ArrayList<String> keyList = new ArrayList<String>();
	String tableName = String.format(DATABASE_KEY_VALUE_TABLE_NAME, namespace);
	ensureTableExist(tableName);
	
	Cursor cursor = null;
	try {
	    cursor = store.query(String.format("select * from %s", tableName));
	    if (cursor.getCount() > 0) {
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		    // Column 0 is key, given the column order of the CREATE statement above.
		    keyList.add(cursor.getString(0));
		    cursor.moveToNext();
		}
	    }
	} catch (Exception e) {
	    LOGGER.d(e);
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return keyList;
    }
    
    public String get(String key, String namespace) {
	return getFromDb(namespace, key);
    }
    
    /**
     * Like remove, any failure (including in encryption) is only logged, so a failed save looks
     * the same as a successful one.
     */
    public void save(String key, String value, String namespace) {
	try {
	    insertToDB(namespace, key, value);
	} catch (Exception exc) {
	    LOGGER.w(exc);
	}
    }
    
    /* --------------------- Database handling ------------------------  */
    private void insertToDB(String namespace, String key, String value) {
	String tableName = String.format(DATABASE_KEY_VALUE_TABLE_NAME, namespace);
	ensureTableExist(tableName);
	// The stored value is the encryptor's output, never the plain text; getFromDb reverses it with
	// decrypt.
	store.sql(String.format(STORE_SQL_INSERT_KV, tableName), new String[] { key, store.getEncryptor().encrypt(value) });
    }

    private void removeFromDB(String namespace, String key) {
	String tableName = String.format(DATABASE_KEY_VALUE_TABLE_NAME, namespace);
	ensureTableExist(tableName);
	store.sql(String.format(STORE_SQL_REMOVE_KV, tableName), new String[] { key });
    }

    /**
     * Returns null both when the key is missing and when the query or decryption fails; SQL errors
     * are logged at debug level, anything else at error level.
     */
    private String getFromDb(String namespace, String key) {
	String value = null;
	Cursor cursor = null;
	String tableName = String.format(DATABASE_KEY_VALUE_TABLE_NAME, namespace);
	ensureTableExist(tableName);
	try {
	    cursor = store.query(String.format(STORE_SQL_SELECT_KV, tableName), new String[] { key });
	    if (cursor.getCount() > 0) {
		cursor.moveToFirst();
		// The key is the primary key, so at most one row matches and only the first is read.
		value = store.getEncryptor().decrypt(cursor.getString(0));
	    }
	} catch (SQLException e) {
	    LOGGER.d(e);
	} catch (Throwable e) {
	    LOGGER.e(e);
	} finally {
	    if (cursor != null)
		cursor.close();
	}
	return value;
    }

    
    /**
     * Copies string values from four SharedPreferences files into tables named after each class's
     * simple name, then clears those preferences. It also writes each class's values as an
     * encrypted JSON file under files/galnofen/persistentStore, so the file-based reader below can
     * find them.
     */
    @SuppressWarnings("deprecation")
    private void migrateFromPre217() {
	try {
    	    String[] DEPRECATED_STORES = {
    		    "galnofen.android.core.services.InstallationTracker",
    		    "galnofen.android.core.services.DeviceId",
    		    "galnofen.android.core.services.Envars",
    		    "galnofen.android.impl.plugins.VersionPlugin"
    		    };
    	    JSONObject cacheData = new JSONObject();
    
    	    for (String clzName : DEPRECATED_STORES) {
    		try {
    		    String[] parts = clzName.split("\\.");
    		    String simpleClzName = parts[parts.length - 1];
    
    		    // Mode 0 is Context.MODE_PRIVATE.
    		    SharedPreferences sharedPreferences = context.getSharedPreferences(clzName, 0);
    		    if (!sharedPreferences.getAll().isEmpty()) {
    			Iterator<String> itr = sharedPreferences.getAll().keySet().iterator();
    			JSONObject jsonObject = new JSONObject();
    			while (itr.hasNext()) {
    			    String key = itr.next();
    			    // Only entries whose getString result is non-null are copied into the table
    			    // and the JSON object.
    			    String value = sharedPreferences.getString(key, null);
    			    if (value != null) {
    				insertToDB(simpleClzName, key, value);
    				jsonObject.put(key, value);
    			    }
    			}
    			cacheData.put(simpleClzName, jsonObject);
    			// Preferences are cleared only after every entry of that class has been inserted
    			// and the JSON built.
    			sharedPreferences.edit().clear().commit();
    		    }
    		} catch (JSONException e) {
    		    e.printStackTrace();
    		}
    	    }
    
    	    Iterator<String> itr = cacheData.keys();
    	    while (itr.hasNext()) {
    		String key = itr.next();
    		try {
    		    File appFilesDir = context.getFilesDir();
    		    File galnofenDir = new File(appFilesDir, GALNOFEN_FOLDER);
    		    // Assigns the instance field persistStoreDir; the migration below uses its own
    		    // local variable instead.
    		    persistStoreDir = new File(galnofenDir, GALNOFEN_STORE_FOLDER);
    		    File file = new File(persistStoreDir, key);
    		    FileOutputStream fileOutputStream = new FileOutputStream(file);
    
    		    JSONObject jsonObject = new JSONObject();
    		    // File layout: a JSON object with KEY_VERSION "1.0" and KEY_DATA holding the
    		    // encrypted JSON text of that class's key/value pairs.
    		    String encryptedData = store.getEncryptor().encrypt(cacheData.optJSONObject(key).toString());
    		    jsonObject.put(KEY_VERSION, "1.0");
    		    jsonObject.put(KEY_DATA, encryptedData);
    		    fileOutputStream.write(jsonObject.toString().getBytes());
    		    fileOutputStream.close();
    		} catch (Exception exc) {
    		    LOGGER.w(exc);
    		}	
    	    }
	} catch (Exception exc) {
	    LOGGER.e(exc);
	}
    }

    /**
     * Reads each file in files/galnofen/persistentStore, decrypts its KEY_DATA with an
     * AESEncryptor built from the configured app id, and saves each entry into the namespace named
     * after the file. Directories left empty are then deleted.
     */
    @SuppressWarnings("deprecation")
    private void migrateFromPre410() {
	try {
	    File appFilesDir = context.getFilesDir();
	    File galnofenDir = new File(appFilesDir, GALNOFEN_FOLDER);
	    if (galnofenDir.exists()) {
		File persistStoreDir = new File(galnofenDir, GALNOFEN_STORE_FOLDER);
		if (persistStoreDir.exists()) {

		    String[] filenames = persistStoreDir.list();
		    if (filenames.length>0) {
			AESEncryptor decryptor = new AESEncryptor(configuration.getAppId());
			for (String filename : filenames) {
			    try {
				File file = new File(persistStoreDir, filename);
				FileInputStream inputStream = new FileInputStream(file);
				// The buffer is sized from available(), and the loop reads until read returns 0 or
				// -1.
				byte[] buffer = new byte[inputStream.available()];
				while (inputStream.read(buffer) > 0) ;
				inputStream.close();

				String content = new String(buffer);
				JSONObject jsonObject = new JSONObject(content);
				String data = decryptor.decrypt(jsonObject.optString(KEY_DATA));

				if (data != null) {
				    JSONObject dataObject = new JSONObject(data);
				    Iterator<String> iterator = dataObject.keys();
				    while (iterator.hasNext()) {
					String key = iterator.next();
					save(key, dataObject.getString(key), filename);
				    }
				}
				// Deletion is reached only after the file has been parsed and its entries saved,
				// so any file that throws is kept on disk.
				file.delete();
			    } catch (FileNotFoundException exc) {
				LOGGER.w(exc);
			    } catch (Exception exc) {
				LOGGER.w("failed to getAll file for class:%s in mode:%s", filename, "AES");
			    }
			}
		    }
		    
		    // Directories are deleted only when empty, parent after child, so files that failed to
		    // migrate keep both in place.
		    if (persistStoreDir.list().length == 0) {
			persistStoreDir.delete();
		    }
		}
		if (galnofenDir.list().length == 0) {
		    galnofenDir.delete();
		}
	    }
	} catch (GalnofenException e) {
	    LOGGER.d(e);
	}

    }
}
