package galnofen.android.impl.services;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import galnofen.android.Configuration;
import galnofen.android.GalnofenException;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;

/**
 * Galnofen encrypted SQLite-based data store supporting transactional
 * operations.
 * 
 */
public class Store {

    /**
     * The primary key is (name, owner), and the insert uses "insert or replace". Saving the same
     * name for the same owner therefore overwrites the earlier row instead of failing.
     */
    private static final String APPSTATE_SQL_CREATE_APPSTATE = "create table if not exists AppstateAppstate ( "
            + "name text not null, " + "value blob, " + "owner text not null, "
            + "PRIMARY KEY ( name, owner)); "
            + "create index if not exists 'appstateNames' on 'GalnofenAppstateAppstate' ('name');";
    private static final String APPSTATE_SQL_CREATE_JOURNAL = "create table if not exists AppstateJournal ( "
            + "name text not null, " + "value blob , "
            + "owner text not null, " + "PRIMARY KEY ( name, owner)); "
            + "create index if not exists 'journalNames' on 'GalnofenAppstateJournal' ('name');";
    private static final String CRASHREPORT_SQL_CREATE = "create table if not exists Crashreport ( "
            + "id integer primary key autoincrement, " + "ts blob not null, "
            + "apiheader blob not null, "
            + "stacktrace blob not null, "
            + "logcat blob" + " );";
    private static final String APPEVENT_SQL_CREATE = "create table if not exists Appevent ( "
            + "id integer primary key autoincrement, " + "sid blob not null, "
            + "ev blob not null, " + "params blob, " + "ts blob not null" + " );";
    private static final String APPSTATE_SQL_INSERT_APPSTATE = "insert or replace into AppstateAppstate (name, value, owner) VALUES ( ? , ? , ? );";
    private static final String APPSTATE_SQL_INSERT_JOURNAL = "insert or replace into AppstateJournal ( name, value, owner) VALUES ( ? , ? , ? );";
    /**
     * The id is inserted explicitly so migrated crash reports keep their original ids. "or
     * replace" means copying the same rows again overwrites rather than duplicates them.
     */
    private static final String CRASHREPORT_SQL_INSERT = "insert or replace into Crashreport "
            + "(id, ts, apiheader, stacktrace, logcat) VALUES ( ? , ? , ? , ?"
            + ", ? );";
    /**
     * Migrated events keep their original ids for the same reason as crash reports.
     */
    private static final String APPEVENT_SQL_INSERT = "insert or replace into Appevent "
            + "(id, sid, ev, params, ts) VALUES ( ? , ? , ? , ? , ? );";
    private static final String DB_NAME = "Galnofen-%s.db";
    private static final String MESSAGE_SQL_CREATE_SYNCTOKEN = "create table if not exists MessageSyncToken ("
            + "id text not null primary key, " + "synctoken text not null" + ");";
    private String suffix = "";
    private Encryptor encryptor;
    private KeyValueStore keyValueStore;
    private Context context;
    private Logger LOGGER = new Logger(Store.class, "STORE");
    private SQLiteDatabase sqlite = null;

    private Configuration configuration;

    /**
     * Constructs a Galnofen store.
     * 
     * @param context The Android context.
     * @param configuration Galnofen configuration.
     * @exception GalnofenException Thrown if any exception is encountered.
     */
    public Store(Context context, Configuration configuration)
            throws GalnofenException {
        this.context = context;
        this.encryptor = getEncryptor(configuration);
        this.configuration = configuration;
        // The key-value store receives this Store before migration and before the test suffix is
        // chosen, so the encryptor must already be set here.
        this.keyValueStore = new KeyValueStore(this, context, configuration);
        try {
            ApplicationInfo info;
            info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Test mode needs the meta-data key to be present and set to true. A missing package
            // or missing meta-data leaves the suffix empty and the directory ".galnofen".
            if (info.metaData != null
                    && info.metaData.containsKey("galnofen.android.impl.test")
                    && info.metaData.getBoolean("galnofen.android.impl.test")) {
                // In test mode each Store gets a new random suffix, so it opens its own empty
                // database directory and never sees data from an earlier instance or run.
                suffix = UUIDGenerator.generateShortUUID();
                LOGGER.w("enabled test mode " + suffix);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        // Migration runs on every construction. Any failure inside it is logged and swallowed, so
        // the constructor only throws for encryptor or key-value store setup.
        load();
    }
    
    public Store(GalnofenContext context) throws GalnofenException{
    	this(context.getContext(), context.getConfiguration());
    }

    /**
     * Opens the database lazily and reopens it after shutdown() or any other close. It is
     * synchronized so concurrent callers share one handle. For example, package "com.example.app"
     * in normal mode gives filesDir/.galnofen/Galnofen-com.example.app.db.
     */
    public synchronized SQLiteDatabase getDb() {
        if (sqlite == null || !sqlite.isOpen()) {
            String dbName = String.format(DB_NAME, context.getPackageName());
            File appFilesDir = context.getFilesDir();
            File galnofenDir = new File(appFilesDir, ".galnofen" + suffix);
            // Only the last directory level is created, because getFilesDir() already yields an
            // existing parent. The result of mkdir is not checked.
            if (!galnofenDir.exists()) {
                galnofenDir.mkdir();
            }
            sqlite = SQLiteDatabase.openOrCreateDatabase(new File(galnofenDir,
                    dbName), null);
        }
        return sqlite;
    }

    private Encryptor getEncryptor(Configuration configuration)
            throws GalnofenException {
        // Current data is keyed by the app secret. Legacy values were keyed by the app id and are
        // re-encrypted with this encryptor during migration.
        return new AESEncryptor(configuration.getAppSecret());
    }

    /**
     * Gets the encryptor.
     * 
     * @return The store encryptor.
     */
    public Encryptor getEncryptor() {
        return encryptor;
    }

    private synchronized void load() {
        try {
            migrateFromPre410();
        } catch (Exception e) {
            LOGGER.e(e);
        }
    }

    /**
     * Gets a value from the key-value store.
     * 
     * @param key The key to retrieve.
     * @param clz The class to namespace the retrieval.
     * @return The value of the retrieved key. If the key does not exist, null
     * is returned.
     */
    public String get(String key, Class clz) {
        // Namespaces use the simple class name, so classes with the same simple name in different
        // packages share keys.
        String namespace = clz.getSimpleName();
        return keyValueStore.get(key, namespace);
    }

    /**
     * Gets a value from the key-value store.
     * 
     * @param key The key to retrieve.
     * @param obj The object whose class namespaces the retrieval. (Note: this
     * is different from the get(String, Class) method)
     * @return The value of the retrieved key. If the key does not exist, null
     * is returned.
     */
    public String get(String key, Object obj) {
        // The namespace comes from the object's runtime class. A Class object passed through a
        // variable typed Object is stored under "Class", not under the class it represents.
        String namespace = getClzName(obj);
        return keyValueStore.get(key, namespace);
    }

    /**
     * The keys returned are those stored under the simple class name of clzObj.
     */
    public List<String> getKeys(Object clzObj) {
        String namespace = getClzName(clzObj);
        return keyValueStore.getKeys(namespace);
    }

    /**
     * Gets the value for a key, migrating it from an old namespace.
     * 
     * @param key The key.
     * @param oldNS The old namespace.
     * @param obj The object whose class is the new namespace.
     * @return The value stored for the key. Null if it does not exist.
     */
    public synchronized String migrateAndGet(String key, String oldNS,
            Object obj) {
        return keyValueStore.migrateAndGet(key, oldNS, obj);
    }

    /**
     * Convenience method returning the class name for the object.
     * 
     * @param clzObj The object.
     * @return The simple name of the class.
     */
    public String getClzName(Object clzObj) {
        return clzObj.getClass().getSimpleName();
    }

    /**
     * Saves a key-value pair within a namespace.
     * 
     * @param key The key to save value under.
     * @param value The value to save.
     * @param obj The namespace to use.
     */
    public void save(String key, String value, Object obj) {
        String namespace = getClzName(obj);
        keyValueStore.save(key, value, namespace);
    }

    /**
     * Saves a key-value pair within a namespace.
     * 
     * @param key The key to save value under.
     * @param value The value to save.
     * @param clz The namespace to use.
     */
    public void save(String key, String value, Class clz) {
        String namespace = clz.getSimpleName();
        keyValueStore.save(key, value, namespace);
    }

    /**
     * Removes a key-value pair within a namespace.
     * 
     * @param key The key to remove.
     * @param obj The namespace to use.
     */
    public synchronized void remove(String key, Object obj) {
        keyValueStore.remove(key, getClzName(obj));
    }

    /**
     * Runs a set of statements in a transaction.
     * 
     * @param runnable A runnable containing the statements.
     * @return True, if the statements was executed successfully. False,
     * otherwise.
     */
    public boolean transaction(final Runnable runnable) {
        // A Runnable counts as success unless it throws, so it commits whenever run() completes.
        return transaction(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runnable.run();
                return true;
            }
        }, getDb());
    }

    /**
     * Runs a set of statements in a transaction.
     * 
     * @param callable A callable containing the statements.
     * @return The result of the callable.
     */
    public boolean transaction(Callable<Boolean> callable) {
        return transaction(callable, getDb());
    }

    /**
     * The transaction commits only when the callable returns true. A false result or any exception
     * rolls back, and exceptions are logged at debug level and reported as false. endTransaction
     * in finally always closes the transaction, whatever the outcome.
     */
    private boolean transaction(Callable<Boolean> callable,
            SQLiteDatabase sqlite) {
        sqlite.beginTransaction();
        boolean result = false;
        try {
            result = callable.call();
            if (result) {
                sqlite.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            LOGGER.d(e);
        } catch (Exception e) {
            LOGGER.d(e);
        } finally {
            sqlite.endTransaction();
        }
        return result;
    }

    /**
     * Run an SQL statement without binding parameters. No bind parameters
     * should be used with this method, or the SQL statement will not be
     * prepared properly and will display the values in plain text.
     * 
     * @param sqlStatement The SQL statement.
     * @exception SQLException Thrown if SQL exception occurred.
     */
    public void unsafeSql(String sqlStatement) throws SQLException {
        sql(sqlStatement, getDb());
    }

    /**
     * Executes a SQL statement without binding parameters. No bind parameters
     * should be used with this method, or the SQL statement will not be
     * prepared properly and will display the values in plain text.
     * 
     * @param sqlStatement The SQL statement.
     * @return True, if the SQL statement has been executed successfully. False,
     * otherwise.
     */
    public boolean sql(String sqlStatement) {
        boolean succeeded;
        try {
            sql(sqlStatement, getDb());
            succeeded = true;
        } catch (SQLException e) {
            LOGGER.d(e);
            succeeded = false;
        }
        return succeeded;
    }

    /**
     * Executes a SQL statement with binding parameters.
     * 
     * @param sqlStatement The SQL statement.
     * @param bindArgs The values bound to the statement's parameters.
     * @return True, if the SQL statement has been executed successfully. False,
     * otherwise.
     */
    public boolean sql(String sqlStatement, Object[] bindArgs) {
        boolean succeeded;
        try {
            sql(sqlStatement, bindArgs, getDb());
            succeeded = true;
        } catch (SQLException e) {
            LOGGER.d(e);
            succeeded = false;
        }
        return succeeded;
    }

    private void sql(String sqlStatement, SQLiteDatabase database)
            throws SQLException {
        // The full statement text is logged, which is why values must not be inlined here.
        LOGGER.d("SQL: " + sqlStatement);
        database.execSQL(sqlStatement);
    }

    private void sql(String sqlStatement, Object[] bindArgs,
            SQLiteDatabase database) throws SQLException {
        // Only the argument count is logged, so bound values stay out of the log.
        LOGGER.d("SQL: " + sqlStatement + "  ARGS: " + bindArgs.length);
        database.execSQL(sqlStatement, bindArgs);
    }

    /**
     * Runs a SQL query.
     * 
     * @param sqlStatement The SELECT statement.
     * @return {@link Cursor} to query results.
     */
    public Cursor query(String sqlStatement) {
        return query(sqlStatement, null, getDb());
    }

    /**
     * Runs a SQL query.
     * 
     * @param sqlStatement The SELECT statement.
     * @param selectionArgs String array of arguments.
     * @return {@link Cursor} to query results.
     */
    public Cursor query(String sqlStatement, String[] selectionArgs) {
        return query(sqlStatement, selectionArgs, getDb());
    }

    /**
     * Takes an explicit database so migration can read a legacy file instead of the store.
     */
    private Cursor query(String sqlStatement, SQLiteDatabase database) {
        return query(sqlStatement, null, database);
    }

    private Cursor query(String sqlStatement, String[] selectionArgs,
            SQLiteDatabase database) {
        LOGGER.d("QUERY: " + sqlStatement);
        return database.rawQuery(sqlStatement, selectionArgs);
    }

    /**
     * Factory method to compile an SQL statement via {@link SQLiteDatabase}.
     * 
     * @param sql The SQL statement.
     * @return A {@link SQLiteStatement} object.
     */
    public SQLiteStatement compileSqlStatement(String sql) {
        LOGGER.d("COMPILING: " + sql);
        return getDb().compileStatement(sql);
    }

    private void migrateFromPre410() {
        migrateSqlDatabase();
    }

    private void migrateSqlDatabase() {
        // Each step creates its target table before looking for a legacy file, so fresh installs
        // without old databases still get every table.
        migrateAppstate("appstate");
        migrateAppstate("journal");
        migrateAppevents();
        migrateCrashreport();
        migrateMessageSyncToken();
    }

    /**
     * Only "appstate" and "journal" are accepted. Both come from the same legacy file, and each
     * call moves one table.
     */
    private void migrateAppstate(String appStateType) {
        try {
            String SQL_INSERT_STATEMENT = null;
            final String TABLE_NAME = appStateType;
            if ("appstate".equals(appStateType)) {
                sql(APPSTATE_SQL_CREATE_APPSTATE);
                SQL_INSERT_STATEMENT = APPSTATE_SQL_INSERT_APPSTATE;
            } else if ("journal".equals(appStateType)) {
                sql(APPSTATE_SQL_CREATE_JOURNAL);
                SQL_INSERT_STATEMENT = APPSTATE_SQL_INSERT_JOURNAL;
            } else {
                LOGGER.e("Invalid AppState Type for Migration");
                return;
            }

            boolean isMigrationCompleted = false;
            // For example, package "com.example.app" gives the legacy name
            // "GalnofenAppState-com.example.app", and ".db" is appended below.
            String dbName = String.format("%s-%s", "GalnofenAppState", context.getPackageName());
            File db = context.getDatabasePath(dbName);
            if (db == null) {
                LOGGER.d("Store Migration: Old Appstate does not exist");
            } else {
                // The name passed to getDatabasePath has no extension, so ".db" is added to reach
                // the actual file.
                String dbPath = db.getAbsolutePath() + ".db";
                File dbFile = new File(dbPath);
                if (dbFile.exists()) {
                    SQLiteDatabase database = null;
                    Cursor cursor;
                    try {
                        // The file is opened read-write because the migrated table is dropped
                        // afterwards.
                        database = SQLiteDatabase.openDatabase(dbPath, null,
                                SQLiteDatabase.OPEN_READWRITE);
                        if (database != null) {
                            cursor = query(String.format("SELECT * FROM %s",
                                    TABLE_NAME), database);

                            try {

                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    // Old values were encrypted with the app id
                                    AESEncryptor decryptor = new AESEncryptor(
                                            configuration.getAppId());
                                    while (!cursor.isAfterLast()) {
                                        String oldValue = cursor
                                                .getString(cursor
                                                        .getColumnIndex("value"));
                                        String value = encryptor
                                                .encrypt(decryptor.decrypt(oldValue));
                                        String name = cursor.getString(cursor
                                                .getColumnIndex("name"));
                                        String owner = cursor.getString(cursor
                                                .getColumnIndex("owner"));
                                        // Rows without a name or owner cannot satisfy the new
                                        // not-null key and are skipped.
                                        if (name != null && owner != null) {
                                            sql(SQL_INSERT_STATEMENT,
                                                    new String[] { name, value,
                                                            owner });
                                        } else {
                                            LOGGER
                                                    .d("Store Mirgation: Appstate Datasource Error");
                                        }

                                        cursor.moveToNext();
                                    }
                                }
                                cursor.close();

                                // Delete old table
                                sql(String.format("DROP TABLE %s", TABLE_NAME),
                                        database);

                                // Close DB and remove if empty
                                cursor = query(
                                        "SELECT * FROM sqlite_master WHERE name in ('appstate','journal') AND type = 'table'",
                                        database);
                                // The legacy file is deleted only once both the appstate and
                                // journal tables are gone. The first call leaves the file in place
                                // for the second.
                                if (cursor.getCount() == 0) {
                                    isMigrationCompleted = true;
                                }
                            } finally {
                                cursor.close();
                                database.close();
                                if (isMigrationCompleted) {
                                    deleteFile(dbPath);
                                    // This removes the SQLite rollback journal that can sit beside
                                    // the database file.
                                    deleteFile(dbPath + "-journal");
                                }
                            }
                        } else {
                            LOGGER.d("Store Migration: Old Appstate Open Fail");
                        }
                    } catch (SQLiteException e) {
                        // The legacy database is closed here when opening or querying failed after
                        // it was opened.
                        LOGGER.d(e);
                        if (database != null && database.isOpen()) {
                            database.close();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        LOGGER.d(e);
                    } // end of outer try
                }
            }// end of else
        } catch (Exception e) {
            LOGGER.d("Error Migrating from old appstate database ", e);
        }
    }

    private void migrateCrashreport() {
        try {
            final String TABLE_NAME = "crashreport";
            sql(CRASHREPORT_SQL_CREATE);

            boolean isMigrationDone = false;
            String dbName = String.format("%s-%s", "GalnofenCrashReport", context.getPackageName());
            File db = context.getDatabasePath(dbName);
            if (db == null) {
                LOGGER.d("Store Migration: Old Crashreport does not exist");
            } else {
                String dbPath = db.getAbsolutePath() + ".db";
                File dbFile = new File(dbPath);
                if (dbFile.exists()) {
                    SQLiteDatabase database = null;
                    Cursor cursor;
                    try {
                        // The file is opened read-only because nothing is dropped here. The whole
                        // file is deleted once every row has been copied.
                        database = SQLiteDatabase.openDatabase(dbPath, null,
                                SQLiteDatabase.OPEN_READONLY);
                        if (database != null) {
                            cursor = query(String.format("SELECT * FROM %s",
                                    TABLE_NAME), database);
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        String apiheader = encryptor
                                                .encrypt(cursor
                                                        .getString(cursor
                                                                .getColumnIndex("apiheader")));

                                        String stacktrace = encryptor
                                                .encrypt(cursor
                                                        .getString(cursor
                                                                .getColumnIndex("stacktrace")));
                                        // The legacy ts is read as an int and stored as its
                                        // encrypted decimal text. For example, 12345 becomes the
                                        // encryption of "12345".
                                        String ts = encryptor.encrypt(Integer
                                                .toString(cursor.getInt(cursor
                                                        .getColumnIndex("ts"))));
                                        String logcat = encryptor
                                                .encrypt(cursor.getString(cursor
                                                        .getColumnIndex("logcat")));
                                        int id = cursor.getInt(cursor
                                                .getColumnIndex("id"));
                                        sql(CRASHREPORT_SQL_INSERT, new Object[] {
                                                        id, ts, apiheader,
                                                        stacktrace, logcat });
                                        cursor.moveToNext();
                                    }
                                }
                                // This is reached only when the loop finishes, so an exception
                                // part-way keeps the legacy file for the next start.
                                isMigrationDone = true;
                            }

                            finally {
                                cursor.close();
                                database.close();
                                if (isMigrationDone) {
                                    deleteFile(dbPath);
                                    deleteFile(dbPath + "-journal");
                                }
                            }
                        } else {
                            LOGGER
                                    .d("Store Migration: Old Crashreport Open Fail");
                        }
                    } catch (SQLiteException e) {
                        LOGGER.d(e);
                        if (database != null && database.isOpen()) {
                            database.close();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        LOGGER.d(e);
                    } // end of outer try
                }
            }// end of else
        } catch (Exception e) {
            LOGGER.d("Error Migrating from old crashreport database ", e);
        }
    }

    private void migrateAppevents() {
        try {
            final String TABLE_NAME = "appevent";
            sql(APPEVENT_SQL_CREATE);

            boolean isMigrationDone = false;
            String dbName = String.format("%s-%s", "GalnofenAppEvent", context.getPackageName());
            File db = context.getDatabasePath(dbName);
            if (db == null) {
                LOGGER.d("Store Migration: Old AppEvent does not exist");
            } else {
                String dbPath = db.getAbsolutePath() + ".db";
                File dbFile = new File(dbPath);
                if (dbFile.exists()) {
                    SQLiteDatabase database = null;
                    Cursor cursor;
                    try {
                        database = SQLiteDatabase.openDatabase(dbPath, null,
                                SQLiteDatabase.OPEN_READONLY);
                        if (database != null) {
                            cursor = query(String.format("SELECT * FROM %s",
                                    TABLE_NAME), database);
                            try {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    while (!cursor.isAfterLast()) {
                                        String sid = encryptor
                                                .encrypt(cursor
                                                        .getString(cursor
                                                                .getColumnIndex("sid")));
                                        String ev = encryptor.encrypt(cursor
                                                .getString(cursor
                                                        .getColumnIndex("ev")));
                                        // params is a blob and goes through the byte-array
                                        // encryption path, unlike the text columns.
                                        byte[] params = encryptor
                                                .encrypt(cursor.getBlob(cursor
                                                        .getColumnIndex("params")));
                                        // Event timestamps are read as long, unlike crash report
                                        // ts, which is read as int.
                                        String ts = encryptor.encrypt(Long
                                                .toString(cursor.getLong(cursor
                                                        .getColumnIndex("ts"))));
                                        int id = cursor.getInt(cursor
                                                .getColumnIndex("id"));

                                        sql(APPEVENT_SQL_INSERT,
                                                new Object[] {
                                                        id,
                                                        sid,
                                                        ev,
                                                        params,
                                                        ts
                                                });
                                        cursor.moveToNext();
                                    }
                                }
                                // This is reached only after every row has been copied. Otherwise
                                // the legacy file stays for a later attempt.
                                isMigrationDone = true;
                            } finally {
                                cursor.close();
                                database.close();
                                if (isMigrationDone) {
                                    deleteFile(dbPath);
                                    deleteFile(dbPath + "-journal");
                                }
                            }

                        } else {
                            LOGGER.d("Store Migration: Old Appevent Open Fail");
                        }
                    } catch (SQLiteException e) {
                        LOGGER.d(e);
                        if (database != null && database.isOpen()) {
                            database.close();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        LOGGER.d(e);
                    } // end of outer try
                }
            }// end of else
        } catch (Exception e) {
            LOGGER.d("Error Migrating from old appevent database", e);
        }
    }

    private void migrateMessageSyncToken() {
        try {
            // No legacy data exists for sync tokens, so this step only ensures the table exists.
            sql(MESSAGE_SQL_CREATE_SYNCTOKEN);
        } catch (Exception e) {
            LOGGER.d("Error creating MessageSyncToken table", e);
        }
    }

    private void deleteFile(String path) {
        File file = new File(path);
        // A missing file is not an error, so both database and journal paths can be passed
        // unconditionally.
        if (file.exists())
            file.delete();
    }

    /**
     * Shuts down and cleans up the store.
     */
    public void shutdown() {
        // getDb() reopens the database if it is already closed, so this always leaves it closed. A
        // later getDb() call opens it again.
        getDb().close();
    }

}
