/*
 * Keeps the named SSE connections in a map guarded by its own lock and creates a single handler
 * thread that all of them share for parsing bytes and timing reconnects. connect replaces a
 * connection whose URI changed and otherwise reuses it. Network status and app lifecycle callbacks
 * pause or resume every stored connection.
 */
package galnofen.android.impl.api.sse;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;

import galnofen.android.AppLaunchInfo;
import galnofen.android.AppLifecycleCallback;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.vars.ModvarsManager;

public class SseConnector implements UpdateNetworkStatusCallback, AppLifecycleCallback {
	private static final Logger log = Logger.getLogger(SseConnector.class);
	private static final Charset utf8 = Charset.forName("UTF-8");

	private final HashMap<String, SseConnection> connections = new HashMap<String, SseConnection>();
	private final GalnofenContext context;
	private final ApiManager apiManager;
	private final ModvarsManager modvarsManager;
	private final HandlerThread handlerThread;
	private final Handler handler;
	private final SseDefaultTimeoutHandler timeoutHandler;
	private NetworkStatus networkStatus;

	public SseConnector(GalnofenContext context, ApiManager apiManager, ModvarsManager modvarsManager) {
		this.context = context;
		this.apiManager = apiManager;
		this.modvarsManager = modvarsManager;
		this.handlerThread = new HandlerThread("Galnofen-Server-Sent-Event");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		// A single timeout handler serves all connections, so its retry counter counts reconnects
		// of any of them.
		timeoutHandler = new SseDefaultTimeoutHandler(handler);
	}

	/**
	 * Create (or reuse) the connection based on the name and connect it
	 * 
	 * @param name
	 * @param uri
	 */
	public void connect(String name, URI uri) {
		synchronized (connections) {
			SseConnection conn = connections.get(name);
			// A new URI under the same name replaces the old connection and its buffer, so its
			// last event id and retry are not carried over.
			if ((conn != null) && (!conn.getUri().equals(uri))) {
				conn.disconnect();
				conn = null;
			}

			if (conn == null) {
				// Each connection gets its own buffer, so event ids and retry values stay separate
				// per connection.
				SseBuffer buffer = new SseBuffer(this.apiManager);
				conn = new SseConnection(name, apiManager.getApiSessionManager(), modvarsManager, context, handler, buffer, uri, timeoutHandler);
				connections.put(name, conn);
			}
			// For a reused connection this is a no-op while its reader is still running.
			conn.connect();
		}
	}

	/**
	 * Disconnect and remove the connection with the given name
	 * 
	 * @param name
	 */
	public void disconnect(String name) {
		synchronized (connections) {
			SseConnection conn = connections.get(name);
			if (conn != null) {
				conn.disconnect();
				connections.remove(name);
			}
		}
	}

	public void disconnectAll() {
		synchronized (connections) {
			for (SseConnection conn : connections.values()) {
				if (conn != null) {
					conn.disconnect();
				}
			}

			connections.clear();
		}
	}

	/**
	 * Entries stay in the map so resume can reconnect the same connections; disconnect also stops
	 * any pending reconnect.
	 */
	void pause() {
		synchronized (connections) {
			for (final SseConnection conn : connections.values()) {
				conn.disconnect();
			}
		}
	}

	void resume() {
		synchronized (connections) {
			for (final SseConnection conn : connections.values()) {
				conn.connect();
			}
		}
	}

	@Override
	public void onUpdateNetworkStatus(NetworkStatus newNetworkStatus) {
		this.networkStatus = newNetworkStatus;
		// newNetworkStatus must not be null, since it is read here.
		if (newNetworkStatus.isOnline()) {
			resume();
		} else {
			pause();
		}
	}

	@Override
	public void onAppEnterBackground() {
		pause();

	}

	@Override
	public void onAppLaunch(AppLaunchInfo appLaunchInfo) {
		// do nothing
	}

	@Override
	public void onAppEnterForeground() {
		resume();

	}
}
