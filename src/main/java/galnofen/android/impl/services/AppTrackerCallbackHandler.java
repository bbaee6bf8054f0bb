/*
 * Reports app-launch details to each app lifecycle callback at the moment it is registered, and
 * does nothing on removal. When an AppLifecycleCallback is added, it reads a crash flag from the
 * "crashReport" shared preferences and clears it if it is set. It then calls onAppLaunch with the
 * tracker's last launch timestamp, its launch count and that flag. Because the flag is cleared
 * before delivery, only the first lifecycle callback added sees true.
 */
package galnofen.android.impl.services;

import android.content.SharedPreferences;

import galnofen.android.AppLaunchInfo;
import galnofen.android.AppLifecycleCallback;
import galnofen.android.Callback;
import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.plugin.callbacks.CallbackChangeCallback;

public class AppTrackerCallbackHandler implements CallbackChangeCallback {

	private final String KEY_CRASHDETECT = "previousCrashDetect";
	private final AppTracker appTracker;
	private final GalnofenContext galnofenContext;
	
	public AppTrackerCallbackHandler(AppTracker appTracker, GalnofenContext galnofenContext) {
		super();
		this.appTracker = appTracker;
		this.galnofenContext = galnofenContext;
	}

	@Override
	public void onCallbackAdd(Callback callback) {
		if (callback instanceof AppLifecycleCallback) {
			// Mode 0 is Context.MODE_PRIVATE; a missing flag reads as false.
			SharedPreferences settings = galnofenContext.getContext().getSharedPreferences("crashReport", 0);
			boolean isCrashDetected = settings.getBoolean(KEY_CRASHDETECT, false);

			if (isCrashDetected) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(KEY_CRASHDETECT, false);
				// commit writes synchronously, so the cleared flag is persisted before onAppLaunch
				// runs.
				editor.commit();
			}

			AppLifecycleCallback appLifecycleCallback = (AppLifecycleCallback)callback;
			appLifecycleCallback.onAppLaunch(new AppLaunchInfoImpl(this.appTracker.getLastLaunchTs(), this.appTracker.getLaunchCount(), isCrashDetected));
		}
	}

	@Override
	public void onCallbackRemove(Callback callback) {
	    // do nothing
	}

	/**
	 * Concrete subclass used only to build the launch info passed to onAppLaunch.
	 */
	private static final class  AppLaunchInfoImpl extends AppLaunchInfo {
		protected AppLaunchInfoImpl(long previousLaunchTime,
				long totalLaunches, boolean isPreviousSessionCrashed) {
			super(previousLaunchTime, totalLaunches, isPreviousSessionCrashed);
		}
	}
}
