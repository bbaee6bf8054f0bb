/*
 * Tracks device connectivity and forwards it to library callbacks. A broadcast receiver for
 * connectivity actions is registered when an activity is created and unregistered when one is
 * destroyed. On each broadcast the shared NetworkStatus is refreshed, and callbacks fire the first
 * time the online state is known and afterwards only when it flips. Newly added update callbacks
 * receive the current status at once.
 */
package galnofen.android.impl.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import galnofen.android.Callback;
import galnofen.android.DetectNetworkConnectivityChangeCallback;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.NetworkStatus;
import galnofen.android.impl.UpdateNetworkStatusCallback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.impl.util.Logger;

public class NetworkStatusHandler implements CallbackChangeCallback, ActivityLifecycleCallback {
    private static final Logger log = new Logger(NetworkStatusHandler.class); 
    private NetworkStatus networkStatus;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter filter;
    /**
     * Null means no status has been broadcast yet; once set it holds the online state from the
     * last broadcast.
     */
    private Boolean lastIsOnline = null;
    private Context context;
    
    
    public NetworkStatusHandler(Context context) {
	this.context = context;
	networkStatus = new NetworkStatus(context);
    }
    
    /**
     * Does nothing if a receiver is already registered, so repeated activity creations register at
     * most one receiver.
     */
    public void registerReceiver() {
	if (broadcastReceiver==null) {
	    filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    
	    broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Only connectivity actions reach the outer onReceive; the context parameter here
		    // shadows the field but is not used.
		    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkStatusHandler.this.onReceive();
		    }
		}
	    };
	    context.registerReceiver(broadcastReceiver, filter);
	}
    }
    
    /**
     * Clearing the field lets a later registerReceiver create and register a new receiver.
     */
    public void unregisterReceiver() {
	if (broadcastReceiver != null) {
	    context.unregisterReceiver(broadcastReceiver);
	    broadcastReceiver = null;
	}
    }
    
    /**
     * The status is refreshed before comparing, so broadcastNetworkStatus sees the new online
     * state.
     */
    private void onReceive() {
	networkStatus.update();
	broadcastNetworkStatus();
    }
    
    /**
     * Broadcasts the network status the first time it is known,<br/>
     * and afterwards whenever the online state changes.
     */
    private void broadcastNetworkStatus() {
	try {
	    if (GalnofenInternal.isReady()) {
		CallbackCenter callbackCenter = GalnofenInternal.getInstance().getGalnofenServices().getCallbackCenter();
		
		// If the library was not ready on earlier broadcasts, lastIsOnline is still null, so the
		// first broadcast after readiness fires callbacks even if nothing changed.
		if (lastIsOnline == null) {
		    lastIsOnline = networkStatus.isOnline();
		    
		    callbackCenter.getCallback(UpdateNetworkStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel())
			.onUpdateNetworkStatus(networkStatus);
		    callbackCenter.getCallback(DetectNetworkConnectivityChangeCallback.class, callbackCenter.getChannelManager().getDefaultChannel())
			.onDetectNetworkConnectivityChange(networkStatus.isOnline());
		    
		} else if (lastIsOnline.booleanValue() != networkStatus.isOnline()) {
		    // Recorded before notifying, so a callback that throws does not cause the same change
		    // to be reported again.
		    lastIsOnline = networkStatus.isOnline();
		    
		    callbackCenter.getCallback(UpdateNetworkStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel())
			.onUpdateNetworkStatus(networkStatus);
		    callbackCenter.getCallback(DetectNetworkConnectivityChangeCallback.class, callbackCenter.getChannelManager().getDefaultChannel())
			.onDetectNetworkConnectivityChange(networkStatus.isOnline());
		}
	    }
	} catch (Exception exc) {
	    log.d(exc);
	}
    }
    
    public NetworkStatus getNetworkStatus() {
	return networkStatus;
    }

    
    //==========================================================================
    //--------------------------CallbackChangeCallback--------------------------
    //==========================================================================
    @Override
    public void onCallbackAdd(Callback callback) {
	// Gives a newly added update callback the current status at once, without waiting for the next
	// connectivity change.
	if (callback instanceof UpdateNetworkStatusCallback)
	    ((UpdateNetworkStatusCallback)callback).onUpdateNetworkStatus(networkStatus);
    }

    @Override
    public void onCallbackRemove(Callback callback) {
    }

    
    //==========================================================================
    //-------------------------ActivityLifecycleCallback-------------------------
    //==========================================================================
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
	// Registration is tied to activity creation; the guard in registerReceiver prevents duplicates
	// across activities.
	registerReceiver();
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
	// Any activity's destruction unregisters the single shared receiver.
	unregisterReceiver();
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onBackPressed(Activity activity) {
	// Returning false leaves back-press handling to others.
	return false;
    }
}
