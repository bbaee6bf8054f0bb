package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface ScreenStatusChangeCallback extends Callback {

	/*
	 * Called on change of device's screen status
	 * @param isScreenOn : boolean flag to describe if device's screen is on or off
	 */
	void onScreenStatusChange(boolean isScreenOn);
}
