/*
 * Keeps messaging state in SQL tables through Store. Each message or acknowledgment is one row
 * whose full JSON sits encrypted in msg, while ids, type, timestamps, conversation and addresses
 * stay plain for querying; read decrypts msg back into MessagingData. Other tables record which
 * message ids reached their receive or send callback, the class and text of failed outbox sends,
 * and encrypted per-user sync tokens. findRequiredCallbackMessages pages through one type's rows
 * and passes the unhandled ones to a listener.
 */
package galnofen.android.messaging.impl;

import android.database.Cursor;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

/**
 * Keeps the messages and acknowledgments (encrypted), which of them went to their callbacks,
 * the errors of failed sends and the sync tokens.
 */
public class MessagingStore {

    private static final Logger LOGGER = new Logger(MessagingStore.class);

    private static final String TABLE = BaseMessagingHandler.MESSAGE_TABLE;

    /**
     * Only msg is encrypted; the other columns exist so lookups and deletes can filter without
     * decrypting.
     */
    private static final String SQL_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "id TEXT NOT NULL PRIMARY KEY, ty TEXT, msg TEXT, createTs BIGINT, expiryTs BIGINT, conv TEXT, "
            + "srcTy TEXT, srcId TEXT, tgtTy TEXT, tgtId TEXT, relId TEXT);";
    /**
     * The composite key lets one message carry separate marks for its receive callback (send 0)
     * and its send callback (send 1).
     */
    private static final String SQL_CREATE_CALLBACK_TABLE = "CREATE TABLE IF NOT EXISTS MessagingCallback ("
            + "id TEXT NOT NULL, send INTEGER NOT NULL, PRIMARY KEY (id, send));";
    private static final String SQL_CREATE_OUTBOX_EXCEPTION_TABLE = "CREATE TABLE IF NOT EXISTS MessagingOutboxException ("
            + "outboxId TEXT NOT NULL PRIMARY KEY, exception TEXT, message TEXT);";
    private static final String SQL_INSERT_MESSAGE = "INSERT OR REPLACE INTO " + TABLE
            + " (id, ty, msg, createTs, expiryTs, conv, srcTy, srcId, tgtTy, tgtId, relId)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    private final Store store;

    public MessagingStore(Store store, SerializerManager serializerManager) {
        this.store = store;
        store.sql(SQL_CREATE_MESSAGE_TABLE);
        store.sql(SQL_CREATE_CALLBACK_TABLE);
        store.sql(SQL_CREATE_OUTBOX_EXCEPTION_TABLE);
    }

    public Store getStore() {
        return store;
    }

    public void deleteExpiredMessages() {
        // Times are compared against System.currentTimeMillis, so expiryTs must be epoch
        // milliseconds; rows with a NULL expiryTs fail the <= test and are kept.
        store.sql("DELETE FROM " + TABLE + " WHERE expiryTs <= ?;", new Object[] {System.currentTimeMillis()});
    }

    public void storeMessageData(MessagingData data) {
        MessageAddressData src = data.getSrcAddressData();
        MessageAddressData tgt = data.getTgtAddressData();
        // Address columns come from the source and target address data; a missing key there stores
        // NULL, since those getters fall back to null.
        store.sql(SQL_INSERT_MESSAGE, new Object[] {
                data.getMessageId(), data.getType(), store.getEncryptor().encrypt(data.toJson().toString()),
                data.getCreationTs(), data.getExpiryTs(), data.getConversationId(),
                src.getTypeString(), src.getAddressId(), tgt.getTypeString(), tgt.getAddressId(),
                data.getReferencedMessageId()});
    }

    public MessagingData getMessageData(String id) {
        ArrayList<MessagingData> found = read("SELECT msg FROM " + TABLE + " WHERE id = ?;", new String[] {id});
        // Also null when the row exists but read could not decrypt or parse it.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the latest acknowledgment stored for the message, or null
     */
    public MessagingData getAcknowledgmentData(String relatedMessageId) {
        ArrayList<MessagingData> found = read("SELECT msg FROM " + TABLE
                + " WHERE relId = ? ORDER BY createTs DESC LIMIT 1;", new String[] {relatedMessageId});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the messages (not acknowledgments) matching the query that are meant for this device
     */
    public ArrayList<MessagingData> getMessageData(MessageQuery query) {
        // This adds the filter to the caller's query object itself. The column is qualified with
        // the table name so it stays unambiguous when the query lists several entities.
        query.andFilter(TABLE + ".ty", "a:%", "NOT LIKE");
        ArrayList<String> args = new ArrayList<String>();
        String sql = query.toSql(args);
        ArrayList<MessagingData> found = read(sql, args.toArray(new String[args.size()]));
        MessagingEventContext context = query.getMessageEventContext();
        ArrayList<MessagingData> result = new ArrayList<MessagingData>();
        for (MessagingData data : found) {
            // Device filtering runs after LIMIT, so the result can hold fewer messages than the
            // limit even when more match.
            if (context == null || context.isTargetedDevice(data)) {
                result.add(data);
            }
        }
        return result;
    }

    public void deleteMessageData(String id) {
        store.sql("DELETE FROM " + TABLE + " WHERE id = ?;", new Object[] {id});
    }

    public boolean isNewConversation(MessagingData data) {
        // This message's own row is excluded, so a conversation still counts as new after its
        // first message is stored.
        Cursor c = store.query("SELECT count(*) FROM " + TABLE + " WHERE conv = ? AND id != ?;",
                new String[] {data.getConversationId(), data.getMessageId()});
        try {
            return !c.moveToFirst() || c.getLong(0) == 0;
        } finally {
            c.close();
        }
    }

    public boolean isCallbackMarkedDone(MessagingData data, MessagingEventContext context) {
        // context.isOutGoing picks the direction: outgoing messages check the send mark (1), all
        // others the receive mark (0).
        Cursor c = store.query("SELECT count(*) FROM MessagingCallback WHERE id = ? AND send = ?;",
                new String[] {data.getMessageId(), context.isOutGoing(data) ? "1" : "0"});
        try {
            return c.moveToFirst() && c.getLong(0) > 0;
        } finally {
            c.close();
        }
    }

    public void markCallback(MessagingData data, MessagingEventContext context, boolean isSend) {
        // isSend alone chooses the column value; marking the same message and direction twice just
        // replaces the row.
        store.sql("INSERT OR REPLACE INTO MessagingCallback (id, send) VALUES (?, ?);",
                new Object[] {data.getMessageId(), isSend ? 1 : 0});
    }

    public void storeOutboxException(String outboxId, GalnofenException exception) {
        // Only the class name and message are kept, enough for getOutboxException to rebuild an
        // exception of the same class; the cause and stack trace are lost.
        store.sql("INSERT OR REPLACE INTO MessagingOutboxException (outboxId, exception, message) VALUES (?, ?, ?);",
                new Object[] {outboxId, exception.getClass().getName(), exception.getMessage()});
    }

    public GalnofenException getOutboxException(String outboxId) {
        Cursor c = store.query("SELECT exception, message FROM MessagingOutboxException WHERE outboxId = ?;",
                new String[] {outboxId});
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return ExceptionManager.newExceptionWithFQCNAndMessage(getClass().getClassLoader(), c.getString(0), c.getString(1));
        } finally {
            c.close();
        }
    }

    public void deleteOutboxException(String outboxId) {
        store.sql("DELETE FROM MessagingOutboxException WHERE outboxId = ?;", new Object[] {outboxId});
    }

    public void updateSyncToken(String userIdType, String userId, JSONObject syncToken) {
        // The key joins type and id with a colon, so type member and id 42 give member:42; a later
        // update for the same user replaces the token.
        store.sql("INSERT OR REPLACE INTO MessageSyncToken (id, synctoken) VALUES (?, ?);",
                new Object[] {userIdType + ":" + userId, store.getEncryptor().encrypt(syncToken.toString())});
    }

    /**
     * @return the token the last sync of this user ended with, or null
     */
    public JSONObject getSyncToken(String userIdType, String userId) {
        Cursor c = store.query("SELECT synctoken FROM MessageSyncToken WHERE id = ?;",
                new String[] {userIdType + ":" + userId});
        try {
            // A missing row and a failed decrypt or parse both give null, the latter after a
            // warning.
            return c.moveToFirst() ? new JSONObject(store.getEncryptor().decrypt(c.getString(0))) : null;
        } catch (Exception e) {
            LOGGER.w("Cannot read sync token", e);
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Goes through the stored messages of a type that are meant for this install and have not
     * reached their callback yet, a chunk at a time: each {@link MessagingDataListenableIterator#next()}
     * hands the next chunk to the listener.
     */
    public MessagingDataListenableIterator findRequiredCallbackMessages(String type, MessagingEventContext context, int chunk,
            CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener) {
        return new MessagingDataListenableIterator(type, context, chunk, listener);
    }

    /**
     * Every query passed here must select a msg column. Rows that fail to decrypt or parse are
     * logged and skipped, so one bad row does not lose the rest and the result may be shorter than
     * the row count.
     */
    private ArrayList<MessagingData> read(String sql, String[] args) {
        ArrayList<MessagingData> found = new ArrayList<MessagingData>();
        Cursor c = store.query(sql, args);
        try {
            int column = c.getColumnIndex("msg");
            while (c.moveToNext()) {
                try {
                    found.add(new MessagingData(new JSONObject(store.getEncryptor().decrypt(c.getString(column)))));
                } catch (Exception e) {
                    LOGGER.w("Cannot read stored message", e);
                }
            }
        } finally {
            c.close();
        }
        return found;
    }

    /**
     * Non-static so it can use the enclosing store's read and isCallbackMarkedDone; offset and
     * hasNext change only under this instance's lock.
     */
    public class MessagingDataListenableIterator {

        private final String type;
        private final MessagingEventContext context;
        private final int chunk;
        private final CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener;
        private int offset = 0;
        private boolean hasNext = true;

        private MessagingDataListenableIterator(String type, MessagingEventContext context, int chunk,
                CompleteListener<ArrayList<MessagingData>, MessagingDataListenableIterator> listener) {
            this.type = type;
            this.context = context;
            this.chunk = chunk;
            this.listener = listener;
        }

        public synchronized boolean hasNext() {
            return hasNext;
        }

        public void next() {
            ArrayList<MessagingData> required = new ArrayList<MessagingData>();
            synchronized (this) {
                if (!hasNext) {
                    return;
                }
                // Pages over all rows of the type, ordered by createTs then id, so rows with equal
                // timestamps keep a stable order between pages.
                ArrayList<MessagingData> found = read("SELECT msg FROM " + TABLE
                                + " WHERE ty = ? ORDER BY createTs, id LIMIT " + chunk + " OFFSET " + offset + ";",
                        new String[] {type});
                // The offset advances by a full chunk whatever came back. With chunk 50 and 120
                // rows, offset goes 50, 100, 150, and the third call sets hasNext false because
                // 120 > 150 fails.
                offset += chunk;
                // rows that cannot be read are left out of the chunk, so count the rows themselves
                Cursor c = store.query("SELECT count(*) FROM " + TABLE + " WHERE ty = ?;", new String[] {type});
                try {
                    hasNext = c.moveToFirst() && c.getLong(0) > offset;
                } finally {
                    c.close();
                }
                for (MessagingData data : found) {
                    // App, install and callback filtering happens after paging, so a chunk can
                    // yield fewer than chunk messages, even none, while hasNext stays true.
                    if (context.isForAppAndInstallId(data) && !isCallbackMarkedDone(data, context)) {
                        required.add(data);
                    }
                }
            }
            // The listener runs after the lock is released, so other threads' next() calls are not
            // held up by it; once hasNext is false, next() returns without calling the listener.
            listener.onComplete(required, this);
        }
    }
}
