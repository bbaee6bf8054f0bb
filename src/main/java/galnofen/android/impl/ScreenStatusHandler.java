/*
 * Receives screen-on and screen-off broadcasts and passes each one as a boolean to the
 * screen-status callback of the system channel.
 */
package galnofen.android.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.plugin.callbacks.ScreenStatusChangeCallback;

/**
 * Tells the system channel's {@link ScreenStatusChangeCallback}s when the screen
 * turns on or off.
 */
public class ScreenStatusHandler extends BroadcastReceiver {

    private final CallbackCenter callbackCenter;

    public ScreenStatusHandler(Context context, CallbackCenter callbackCenter) {
        this.callbackCenter = callbackCenter;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registration happens in the constructor, so creating the object is enough to start
        // receiving broadcasts.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // True only for screen-on; screen-off, the only other registered action, gives false.
        callbackCenter.getCallbackOnSystemChannel(ScreenStatusChangeCallback.class)
                .onScreenStatusChange(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
    }
}
