package galnofen.android.impl.plugin.callbacks;

import galnofen.android.Callback;

/**
 * Allows plugins to get notified when Callback instances are being added to or removed from Galnofen centralized callback center.
 */
public interface CallbackChangeCallback extends Callback {
	void onCallbackAdd(Callback callback);

	/**
	 * Deprecated yet still abstract, so every implementer must supply a body.
	 */
	@Deprecated
	void onCallbackRemove(Callback callback);
}
