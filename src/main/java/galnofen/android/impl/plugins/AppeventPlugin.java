/*
 * Records app events in an encrypted local table, uploads them in batches and routes each reported
 * event to actions set in the envars. Storage, session and upload work runs as runnables posted to
 * one handler thread, so the setup runnable posted in init creates the provider, session and
 * uploader before later posted work uses them. Reported events are saved through
 * AppeventsDataProvider; upload reads up to logSize rows, marks their ids as in flight and sends
 * them through the API manager, and handleResponse deletes the sent rows and asks for the next
 * batch. Activity start and stop open and close sessions, adding sess.start and sess.end events.
 * On each envars load or update, the events configuration is checked for reportEvent cycles, and
 * only events that resolve without one are routed.
 */
package galnofen.android.impl.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.CallbackContext;
import galnofen.android.InvalidArgumentException;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCircularReferenceException;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.Api;
import galnofen.android.impl.api.ApiHandler;
import galnofen.android.impl.api.ApiPayload;
import galnofen.android.impl.api.ApiRequest;
import galnofen.android.impl.api.handlers.BaseApiHandler;
import galnofen.android.impl.method.MethodRouter;
import galnofen.android.impl.optout.ChildSafe;
import galnofen.android.impl.plugin.BaseSystemPlugin;
import galnofen.android.impl.plugin.anotations.Plugin;
import galnofen.android.impl.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.impl.plugin.interfaces.SystemPlugin;
import galnofen.android.impl.services.Encryptor;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.task.RecurringCountdown;
import galnofen.android.impl.task.Task;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.StringInterpolation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appevent plugin
 * @hide
 */
@Plugin(preload = true, version = "5.8.0")
@ChildSafe
public class AppeventPlugin extends BaseSystemPlugin implements
		ReportAppEventCallback, galnofen.android.impl.plugin.interfaces.Plugin,
		SystemPlugin, EnvarsLifecycleCallback, UpdateNetworkStatusCallback {

    private static Logger log = new Logger(AppeventPlugin.class);

    /**
     * continueSessionSecs sets the session continuation window (60 when absent, see init), and
     * logSize caps the rows sent per upload batch (100 by default, see getDefaultEnvars).
     */
    private static final String KEY_CONTINUESECS = "continueSessionSecs";
    private static final String KEY_LOGSIZE = "logSize";
    private static final String KEY_UPLOADSCHEDULE = "uploadIntervalSecs";

    /**
     * One event. It is an inner class, so its encryptor comes from the enclosing plugin's store.
     * Its key constants serve both as table column names and as keys in the upload map.
     */
    public class AppeventData implements Serializable {
        public static final String KEY_ID = "id";
        private static final String KEY_EVENT_NAME = "ev";
        private static final String KEY_PARAMS = "params";
        private static final String KEY_SESSIONID = "sid";
        private static final String KEY_TIMESTAMP = "ts";
        /**
         * Stays "" for events built in memory; the table assigns the autoincrement key on insert,
         * and only objects read back through the Cursor constructor carry it.
         */
        private String id = "";
        private final String sessionId;
        private final String eventName;
        /**
         * For new events this is the time the object is created on the handler thread; the Cursor
         * constructor overwrites it with the stored value.
         */
        private long ts = System.currentTimeMillis();
        private Map<String, String> parameter;
        private final Encryptor encryptor = getGalnofenServices().getStore().getEncryptor();

        /**
         * Reads columns by index, so the cursor must use the order of COLUMNS: id, sid, ev,
         * params, ts. Every column except id is decrypted.
         */
        public AppeventData(Cursor cur) {
            id = cur.getString(0);
            sessionId = encryptor.decrypt(cur.getString(1));
            eventName = encryptor.decrypt(cur.getString(2));
            setParameter(encryptor.decrypt(cur.getBlob(3)));
            try {
                this.ts = Long.parseLong(encryptor.decrypt(cur.getString(4)));
            } catch (NumberFormatException nfe) {
                // A timestamp that fails to parse becomes 0 instead of dropping the row.
                this.ts = 0;
            }

        }

        public AppeventData(String eventName, Map<String, String> parameter,
                            String sessionId) {
            this.eventName = eventName;
            this.sessionId = sessionId;
            this.parameter = parameter;
        }

        /**
         * Reads a Java-serialized map, as written by toContentValues, and copies it into a fresh
         * HashMap. Null data leaves parameter as it was, and any read failure is only logged, also
         * leaving parameter unchanged.
         */
        public void setParameter(byte[] data) {
            if (data != null) {
                ByteArrayInputStream bis = null;
                ObjectInputStream ois = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    ois = new ObjectInputStream(bis);
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) ois.readObject();
                    parameter = new HashMap<String, String>();
                    parameter.putAll(map);
                } catch (Exception e) {
                    log.d(e);
                } finally {
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException e) {
                            log.d(e);
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            log.d(e);
                        }
                    }
                }
            }
        }

        /**
         * Throws on a null eventName before anything is built, so save only logs it and stores no
         * row.
         */
        private ContentValues toContentValues() throws IOException,
				GalnofenException {
            ContentValues contentValue = new ContentValues();
            if (eventName == null) {
                throw ExceptionManager.newException(
						InvalidArgumentException.class, "eventName");
            }
            contentValue.put(KEY_EVENT_NAME, encryptor.encrypt(eventName));
            // Parameters are copied into a HashMap before writing, so the serialized object is a
            // serializable concrete map whatever Map type the caller passed. With no parameters
            // the nullable params column is left out.
            if (parameter != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(new HashMap<String, String>(parameter));
                // Closing the object stream flushes its buffered bytes into bos before toByteArray
                // reads them.
                oos.close();
                bos.close();
                contentValue.put(KEY_PARAMS,
						encryptor.encrypt(bos.toByteArray()));
            }

            contentValue.put(KEY_SESSIONID, encryptor.encrypt(sessionId));
            // Stored as an encrypted decimal string and parsed back in the Cursor constructor.
            contentValue.put(KEY_TIMESTAMP,
					encryptor.encrypt(Long.toString(ts)));

            return contentValue;
        }

        /**
         * Builds one entry of the upload payload with plain, unencrypted values. It returns null
         * instead of throwing on a null eventName. The id is sent so that handleResponse and
         * handleFailure can read it back from the request params and find the rows.
         */
        private HashMap<String, Object> toMap() {
            HashMap<String, Object> json = null;
            try {
                json = new HashMap<String, Object>();
                if (eventName == null) {
                    throw ExceptionManager.newException(
							InvalidArgumentException.class, "eventName");
                }
                json.put(KEY_EVENT_NAME, eventName);
                if (parameter != null) {
                    json.put(KEY_PARAMS, parameter);
                }
                json.put(KEY_SESSIONID, sessionId);
                json.put(KEY_TIMESTAMP, ts);
                json.put(KEY_ID, id);
            } catch (Exception e) {
                log.d(e);
                return null;
            }
            return json;
        }
    }

    /**
     * Database access for the event table. The constructor runs create-if-not-exists, so the table
     * exists before any save or find.
     */
    public class AppeventsDataProvider {
        public static final String TABLE = "Appevent";
        public static final String PRIMARY_KEY = "id";
        private Store store;

        public AppeventsDataProvider(Store store) {
            this.store = store;
            // The arguments fill the template's placeholders in order: table, id column, sid, ev,
            // params, ts.
            store.sql(String.format(SQL_DATABASE_CREATE, TABLE, PRIMARY_KEY,
					AppeventData.KEY_SESSIONID, AppeventData.KEY_EVENT_NAME,
					AppeventData.KEY_PARAMS, AppeventData.KEY_TIMESTAMP));
        }

        /**
         * Failures from toContentValues are logged and the event is not stored.
         */
        public void save(AppeventData data) {
            try {
                store.getDb().insertOrThrow(TABLE, "", data.toContentValues());
            } catch (IOException e) {
                log.e(e);
            } catch (GalnofenException e) {
                log.e(e);
            }
        }

        public Cursor find(String[] columns) {
            // Returns every row with no filter or ordering; the caller must close the cursor.
            return store.getDb().query(TABLE, columns, null, null, null, null, null);
        }

        public int countEvents(String sessionId, String eventName) {
            // Goes through findEventIds, so every row is decrypted and the cost grows with the
            // size of the table.
            return findEventIds(sessionId, eventName).size();
        }

        /**
         * Writes the same encrypted timestamp to each row matching the session and event name, one
         * update per id.
         */
        public void updateEventTs(String sessionId, String eventName, long ts) {
            ContentValues contentValues = new ContentValues();

            contentValues.put(AppeventData.KEY_TIMESTAMP, store.getEncryptor().encrypt(Long.toString(ts)));
            for (String id : findEventIds(sessionId, eventName)) {
                store.getDb().update(TABLE, contentValues, PRIMARY_KEY + " = ?", new String[]{id});
            }
        }

        // sid and ev are stored encrypted with a random IV, so the rows are matched once decrypted.
        private ArrayList<String> findEventIds(String sessionId, String eventName) {
            ArrayList<String> ids = new ArrayList<String>();
            // Each row is decrypted and compared. For example, two stored sess.end rows in session
            // S both match, and both ids are returned.
            Cursor cur = find(COLUMNS);
            while (cur.moveToNext()) {
                AppeventData data = new AppeventData(cur);
                if (sessionId.equals(data.sessionId) && eventName.equals(data.eventName)) {
                    ids.add(data.id);
                }
            }
            cur.close();
            return ids;
        }

        /**
         * Filled in by the constructor. The id is an integer autoincrement, and the other columns
         * are blobs because they hold encrypted values; only params may be null.
         */
        private static final String SQL_DATABASE_CREATE = "create table if not exists %s ("
				+ "  %s integer primary key autoincrement,"
				+ "  %s blob not null,"
				+ "  %s blob not null,"
				+ " %s blob,"
				+ " %s blob not null"
				+ " );";

        /**
         * Issues one delete per id inside store.transaction.
         */
        public void batchRemove(final String[] ids) {
            store.transaction(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    for (int i = 0; i < ids.length; i++) {
                        store.getDb().delete(TABLE, AppeventsDataProvider.PRIMARY_KEY + " = ?", new String[]{ids[i]});
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Tracks the current session id and when the last session stopped. The callers shown reach
     * these methods from runnables on the plugin's handler thread.
     */
    public class EventSession {
        /**
         * This value is only a default and is replaced by the constructor.
         */
        private int continueMillis = 3 * 1000;
        private final AppeventsDataProvider provider;
        private final AtomicReference<String> sessionId = new AtomicReference<String>();
        private final AtomicLong lastSessionStopTime = new AtomicLong();

        public EventSession(int continueSecs,
							AppeventsDataProvider provider) {
            // Seconds become milliseconds; init passes continueSessionSecs, so the default 60
            // gives 60000.
            this.continueMillis = continueSecs * 1000;
            this.provider = provider;
        }

        /**
         * Creates a session on first use, so an event reported before any start() still gets a
         * session id and triggers sess.start.
         */
        public String getSessionId() {
            if (sessionId.get() == null) {
                forceNewSession();
            }
            return sessionId.get();
        }

        public void start() {
            // Example: stop at elapsed 100000 ms, then start at 130000 gives a diff of 30000,
            // which is within 60000, so the session continues. A start at 170001 gives 70001, so a
            // new session begins. Before any stop or forced session the stored time is 0, so the
            // diff is the time since boot.
            long diff = SystemClock.elapsedRealtime()
					- lastSessionStopTime.get();
            if (diff > continueMillis) {
                forceNewSession();
            }
        }

        public void stop() {
            // Recorded first so the next start() measures the gap from this stop.
            lastSessionStopTime.set(SystemClock.elapsedRealtime());

            if (provider != null) {
                // Keeps at most one pending sess.end per session. If one is still stored, meaning
                // not yet uploaded and deleted, its timestamp moves to now; otherwise a new one is
                // reported. onReportAppEvent only posts the save, so that row exists after the
                // current runnable ends.
                int count = provider.countEvents(getSessionId(), "sess.end");
                if (count > 0)
                    provider.updateEventTs(getSessionId(), "sess.end", System.currentTimeMillis());
                else onReportAppEvent("sess.end", null, null, null);
            }
        }

        private void forceNewSession() {
            sessionId.set(UUID.randomUUID().toString());
            // Resetting the stop time to now keeps a start() right after this from opening yet
            // another session.
            lastSessionStopTime.set(SystemClock.elapsedRealtime());

            if (provider != null) {
                // sess.start is reported only when there is a provider, but the new-session
                // callback below fires regardless.
                onReportAppEvent("sess.start", null, null, null);
            }

            getCallbackCenter().getCallbackOnSystemChannel(
					AppSessionCallback.class).onNewSessionStart();
        }
    }

    /**
     * The column order used by every query. AppeventData's Cursor constructor depends on it.
     */
    private static final String[] COLUMNS = {
			AppeventsDataProvider.PRIMARY_KEY, AppeventData.KEY_SESSIONID,
			AppeventData.KEY_EVENT_NAME, AppeventData.KEY_PARAMS,
			AppeventData.KEY_TIMESTAMP };
    private AppeventsDataProvider provider;
    private EventUploader uploader;
    private EventSession session;
    /**
     * The thread starts in its own initializer, and field initializers run in textual order, so it
     * is already running when the handler below asks for its looper; getLooper waits until the
     * looper is ready. Uncaught exceptions on this thread are logged wrapped in a
     * GalnofenException.
     */
    private final HandlerThread handlerThread = new HandlerThread("galnofen_appevents") {

        {
			setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					log.e(ExceptionManager.newException(GalnofenException.class, throwable));
				}
			});
            start();
        }

    };
    /**
     * Every storage, session and upload runnable goes through this handler, which runs them one at
     * a time in posting order.
     */
    private final Handler handler = new Handler(handlerThread.getLooper());
    /**
     * Names of the events routeEmi may act on, rebuilt by updateRegistry.
     */
    private ArrayList<String> validEventRegistry;

    public AppeventPlugin() {
        validEventRegistry = new ArrayList<String>();
    }

    @Override
    public void init() {
        // A recurring task built with a countdown of 15. Its execute only posts upload to the
        // handler thread instead of uploading on the task's own thread.
        runTask(new Task(new RecurringCountdown(15)) {

            @Override
            public String getName() {
                return "appEventPlugin:upload";
            }

            @Override
            protected void execute() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        upload();
                    }

                });
            }
        });

        // Because the looper runs posts in order, runnables posted after this one see provider,
        // session and uploader. Registering the uploader lets its handleResponse and handleFailure
        // receive reportEvents results. The final upload sends any rows already stored.
        handler.post(new Runnable() {

            @Override
            public void run() {
                provider = new AppeventsDataProvider(getGalnofenServices()
						.getStore());
                session = new EventSession(getEnvars().optInt(
						KEY_CONTINUESECS, 60), provider);
                uploader = new EventUploader(provider);
                getGalnofenServices().getApiHandlerRegistry().registerApiHandler(uploader);
                upload();
            }

        });
    }

    @Override
    public void onReportAppEvent(final String eventName,
								 final Map<String, String> parameters, Activity activity,
								 CallbackContext callbackContext) {
        // The session id is taken inside the runnable, so it is the session current when the row
        // is saved.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppeventData data = new AppeventData(eventName, parameters,
						session.getSessionId());
                provider.save(data);
                upload();
            }
        });
        // Runs right away on the calling thread, so actions are routed before the row is saved.
        routeEmi(eventName, parameters);
    }

    @Override
    public void onStart(Activity activity) {
        // Only acts while the plugin is enabled; startSession checks again before posting.
        if (isEnabled())
            startSession(activity);
    }

    @Override
    public void onStop(Activity activity) {
        // Only acts while the plugin is enabled; endSession checks again before posting.
        if (isEnabled())
            endSession(activity);
    }

    /**
     * Start session.
     * @hide
     */
    public void startSession(Context context) {
        if (isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    session.start();
                }
            });
        }
    }

    /**
     * End session.
     * @hide
     */
    public void endSession(Context context) {
        if (isEnabled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    session.stop();
                }
            });
        }
    }

    /**
     * Upload stored appevents.
     * @hide
     */
    public void upload() {
        // The status is checked on the calling thread. When offline nothing is queued, and the
        // backlog waits for onUpdateNetworkStatus or the recurring task.
        NetworkStatus networkStatus = getGalnofenServices().getNetworkStatusHandler().getNetworkStatus();

        if (networkStatus.isOnline()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The batch size is read when the runnable runs, so an envars update
                        // changes the next batch.
                        uploader.uploadData(getEnvars().optInt(KEY_LOGSIZE, 100));
                    } catch (Exception e) {
                        log.d(e);
                    }
                }
            });
            // Logged when the upload is queued, not when it runs.
            log.v("Appevent upload");
        }
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        // Only logSize gets a default here; continueSessionSecs falls back to 60 in init.
        return new JSONObject().put(KEY_LOGSIZE, 100);
    }

    /**
     * Sends event batches as reportEvents requests and clears rows when results come back.
     */
    private class EventUploader extends BaseApiHandler implements ApiHandler {
        private AppeventsDataProvider provider;
        /**
         * Ids that were sent but not yet answered, so overlapping uploadData calls do not send a
         * row twice.
         */
        private AtomicReference<ArrayList<String>> dataUploading = new AtomicReference<ArrayList<String>>() {{ set(new ArrayList<String>()); }};

        public EventUploader(AppeventsDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public ApiRequest.ApiRequestType getApiRequestType() {
            return ApiRequest.ApiRequestType.Discardable;
        }

        /**
         * Example: 250 stored rows, a limit of 100 and none in flight. This call sends the first
         * 100. After handleResponse deletes them it calls upload again, which sends the next 100,
         * then the last 50.
         */
        public void uploadData(int limit) {
            Cursor cur = provider.find(COLUMNS);
            if (cur.getCount() > 0) {
                cur.moveToFirst();

                LinkedList<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
                HashMap<String, AppeventData> dataList = new HashMap<String, AppeventData>();
                try {
                    // The cursor still moves past skipped in-flight rows, and those rows do not
                    // count toward the limit.
                    while (cur.isAfterLast() == false && list.size() < limit) {
                        AppeventData data = new AppeventData(cur);
                        if (!dataUploading.get().contains(data.id)) {
                            // Ids are marked before sending, so a call that starts during this
                            // request skips them.
                            dataUploading.get().add(data.id);
                            dataList.put(data.id, data);
                            list.add(data.toMap());
                        }
                        cur.moveToNext();
                    }
                } catch (Exception e) {
                    log.d(e);
                }

                if (list.size() > 0) {
                    try {
                        JSONArray params = JsonHelper.getJSON(list);
                        JSONObject events = new JSONObject();
                        // The payload has the form {"events":[...]} and is sent under the method
                        // name returned by getApiMethod.
                        events.put("events", params);
                        getGalnofenServices().getApiManager().execute(getApiMethod(), events);
                    } catch (Exception e) {
                        // If execute throws, this batch's ids are released so a later call resends
                        // those rows.
                        for (String key : dataList.keySet()) {
                            dataUploading.get().remove(key);
                        }
                        log.d(e);
                    }
                }
            }
            // Closed whether or not the table had rows.
            cur.close();
        }

        @Override
        public String getApiMethod() {
            return "reportEvents";
        }

        @Override
        public void handleResponse(Api api, ApiPayload apiPayload) {
            // The ids come from the params of the request that was sent, not from a reply body.
            // They are released from the in-flight set and their rows are deleted.
            JSONArray events = apiPayload.getApiParams().getParams().optJSONArray("events");
            String[] ids = new String[events.length()];
            for (int i = 0; i < events.length(); i ++) {
                ids[i] = events.optJSONObject(i).optString(AppeventData.KEY_ID);
                dataUploading.get().remove(ids[i]);
            }
            provider.batchRemove(ids);

            // Asks for the next batch right away, so a backlog drains without waiting for the
            // recurring task.
            upload();
        }

        @Override
        public void handleFailure(Api api, ApiPayload apiPayload) {
            // A failure only releases the ids. The rows stay stored and are sent on a later
            // upload.
            JSONArray events = apiPayload.getApiParams().getParams().optJSONArray("events");
            String[] ids = new String[events.length()];
            for (int i = 0; i < events.length(); i ++) {
                ids[i] = events.optJSONObject(i).optString(AppeventData.KEY_ID);
                dataUploading.get().remove(ids[i]);
            }
        }
    }

    @Override
    public void onUpdateNetworkStatus(NetworkStatus networkStatus) {
        // Coming back online sends the stored backlog.
        if (networkStatus.isOnline()) {
            upload();
        }
    }

    private void routeEmi(String eventName, Map<String, String> args) {
        // Acts only on events that passed updateRegistry's cycle check. Each entry of
        // events[eventName] is an action object with a method and optional params.
        if (isValidEvent(eventName)) {
            JSONObject events = getEvents();
            JSONArray eventActions = JsonHelper.traverse(events, eventName).asJSONArray();
            if (eventActions != null) {
                JSONObject action;
                String method;
                JSONObject params;
                for (int i = 0; i < eventActions.length(); i ++) {
                    action = eventActions.optJSONObject(i);
                    if (action != null) {
                        method = action.optString("method");
                        params = action.optJSONObject("params");
                        // With arguments, they become a JSON cargo: string values inside params
                        // are interpolated against it, and it is then attached under "cargo".
                        // Interpolation errors are logged and routing continues with params as
                        // they stand.
                        if (args != null) {
                            try {
                                JSONObject cargo = JsonHelper.getJSON((Map) args);
                                if (cargo != null) {
                                    if (params == null) {
                                        // An action with no params gets an empty object so the
                                        // cargo can still be attached.
                                        params = new JSONObject();
                                    }
                                    try {
                                        interpolate(new StringInterpolation(cargo, getGalnofenContext().getExtraStringInterpolator()), params);
                                    } catch (Exception e) {
                                        log.d(e);
                                    }
                                    params.put("cargo", cargo);
                                }
                            } catch (Exception e) {
                                log.d(e);
                            }
                        }

                        // Routed even when there were no arguments, in which case params may be
                        // null.
                        MethodRouter.routeEmi(method, params, getGalnofenServices().getMethodHandlerRegistry(), eventName);
                    }
                }
            }
        }
    }

    /**
     * Walks the object in place, replacing each string value with its interpolated form and
     * recursing into nested objects and arrays. Other value types are left as they are. A failure
     * on one key is logged and the remaining keys are still processed.
     */
    private void interpolate(StringInterpolation stringInterpolation, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                Object value = json.opt(key);
                if (value != null) {
                    if (value instanceof String) {
                        json.put(key, stringInterpolation.interpolateString((String) value));
                    } else if (value instanceof JSONObject) {
                        interpolate(stringInterpolation, (JSONObject) value);
                    } else if (value instanceof JSONArray) {
                        interpolate(stringInterpolation, (JSONArray) value);
                    }
                }
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    /**
     * Array counterpart of the object walk: strings are replaced by index, nested containers are
     * recursed into, and a failure at one index is logged before moving on.
     */
    private void interpolate(StringInterpolation stringInterpolation, JSONArray jsonArray) {
        Object value;
        for (int i = 0; i < jsonArray.length(); i ++) {
            try {
                value = jsonArray.opt(i);
                if (value instanceof String) {
                    jsonArray.put(i, stringInterpolation.interpolateString((String) value));
                } else if (value instanceof JSONObject) {
                    interpolate(stringInterpolation, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    interpolate(stringInterpolation, (JSONArray) value);
                }
            } catch (Exception e) {
                log.d(e);
            }
        }
    }

    private JSONObject getEvents() {
        // Maps event names to arrays of actions; null when the envars have no events entry.
        return getEnvars().optJSONObject("events");
    }

    @Override
    public void onEnvarsUpdate() {
        // Rebuilt on each update so routing follows the current configuration.
        updateRegistry();
    }

    @Override
    public void onEnvarsLoad() {
        // Built on load so routing is ready once envars exist.
        updateRegistry();
    }

    private boolean isValidEvent(String eventName) {
        return validEventRegistry.contains(eventName);
    }

    /**
     * Builds a graph with one node per event that has a non-empty action list. Each reportEvent
     * action adds an edge to the event named in params.eventName. For example, if a reports b and
     * b reports a, both are left out. If a reports b and b has no actions, b gets a node with no
     * edges, so both are valid. If x reports a and a is in a cycle, x is left out too.
     */
    private void updateRegistry() {
        // Cleared first so events removed from the configuration stop being routed.
        validEventRegistry.clear();
        JSONObject events = getEvents();
        HashMap<String, Artifact> artifacts = new HashMap<String, Artifact>();
        if (events != null && events.length() > 0) {
            Iterator<String> i = events.keys();
            while (i.hasNext()) {
                String key = i.next();
                JSONArray actions = events.optJSONArray(key);
                if (actions.length() > 0) {
                    // The node may already exist because an earlier event named it as a target;
                    // reusing it keeps all edges on one object.
                    Artifact parentArtifact = artifacts.get(key);
                    if (parentArtifact == null) {
                        parentArtifact = new Artifact(key);
                        artifacts.put(key, parentArtifact);
                    }

                    for (int j = 0; j < actions.length(); j++) {
                        JSONObject action = actions.optJSONObject(j);
                        String method = action.optString("method");
                        if ("reportEvent".equals(method)) {
                            String nextEvent = JsonHelper.traverse(action, "params", "eventName").asString();
                            if (nextEvent != null){
                                Artifact artifact = artifacts.get(nextEvent);
                                if (artifact == null) {
                                    artifact = new Artifact(nextEvent);
                                    artifacts.put(nextEvent, artifact);
                                }
                                parentArtifact.dependsOn(artifact);
                            }
                        }
                    }
                }
            }
        }

        Iterator<String> i = artifacts.keySet().iterator();
        String key;
        while (i.hasNext()) {
            key = i.next();
            if (!validEventRegistry.contains(key)) {
                Artifact sourceArtifact = artifacts.get(key);
                // Each node is resolved separately; only nodes whose walk finds no cycle are
                // added.
                if (sourceArtifact != null && sourceArtifact.resolve() == true) {
                    validEventRegistry.add(key);
                }
            }
        }
    }

    /**
     * One node of the event graph; deps are the events that its reportEvent actions report.
     */
    private class Artifact {
        private String name;
        private ArrayList<Artifact> deps = new ArrayList<Artifact>();

        public Artifact(String name) {
            this.name = name;
        }

        public void dependsOn(Artifact artifact) {
            deps.add(artifact);
        }

        /**
         * Returns true only if the walk ends without a cycle; the cycle exception is turned into
         * false. Fresh lists on each call keep one event's check apart from the others.
         */
        public boolean resolve() {
            ArrayList<Artifact> resolved = new ArrayList<Artifact>();
            ArrayList<Artifact> unresolved = new ArrayList<Artifact>();
            boolean ok = false;
            try {
                resolve(this, resolved, unresolved);
                ok = true;
            } catch (GalnofenException e) {
            }
            return ok;
        }

        // Depth-first walk of the dependencies; throws on a cycle.
        private void resolve(Artifact node, ArrayList<Artifact> resolved, ArrayList<Artifact> unresolved) throws GalnofenException {
            // unresolved holds the current path, so a dep already on it closes a cycle. resolved
            // lets shared deps be walked once: with a→b, a→c, b→d and c→d, d is walked under b and
            // skipped under c. A self-reference, a→a, hits the path check at once.
            unresolved.add(node);
            for (Artifact dep : node.deps) {
                if (!resolved.contains(dep)) {
                    if (unresolved.contains(dep)) {
                        // The message names the node and the dep that closes the loop; it is
                        // logged at info level and then thrown.
                        String msg = String.format(AppEventCircularReferenceException.CIRCULAR_REFERENCE, node.name, dep.name);
                        log.i(msg);
                        throw ExceptionManager.newException(AppEventCircularReferenceException.class, msg);
                    }
                    resolve(dep, resolved, unresolved);
                }
            }
            // The root is never added to resolved, so a dep that loops back to it is caught by the
            // path check.
            if (node != this) {
                resolved.add(node);
            }
            unresolved.remove(node);
        }
    }
}
