/*
 * Shows a full-screen translucent progress indicator by starting `GalnofenActivity` with a
 * ProgressBar as its content, keyed by a short random id under which this object registers in the
 * callback center. `start` must come first; before it, `show`, `hide` and `dismiss` only log.
 * `dismiss` notifies the dismiss callback on the id's channel and cancels the activity. When the
 * activity reports dismissal or failure, `clear` drops the bar and unregisters, and then the
 * listener receives `onSpinnerClose`. Exceptions are logged rather than thrown.
 */
package galnofen.android.impl.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenActivity;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.method.handlers.DismissMethodHandler;
import galnofen.android.impl.util.Logger;
import galnofen.android.impl.util.UUIDGenerator;

public class Spinner implements GalnofenActivity.GalnofenActivityCallback {
	private static final Logger LOGGER = new Logger(Spinner.class);
	private final WeakReference<CallbackCenter> callbackCenterRef;

	private final Activity activity;
	private final String id;
	/**
	 * Non-null only between `start` and `dismiss`/`clear`; it is the guard that makes repeated
	 * `start` calls no-ops.
	 */
	private View progressBar;
	private SpinnerListener spinnerListener;

	public Spinner(WeakReference<CallbackCenter> callbackCenterRef,
			Activity activity,
			SpinnerListener spinnerListener) {

		this.spinnerListener = spinnerListener;
		this.callbackCenterRef = callbackCenterRef;

		this.activity = activity;
		this.id = UUIDGenerator.generateShortUUID();

		// Registered up front under the id so that the activity's dismiss and fail callbacks reach
		// this object.
		if (callbackCenterRef.get() != null) {
			callbackCenterRef.get().addCallback(this, id);
		}
	}

	public void start() {
		try {
			if (progressBar == null) {
				progressBar = newProgressbar(this.activity, id);
				// Full dim, a translucent title-less theme and no exit animation make the activity
				// act as an overlay on the caller.
				GalnofenViewStyle viewStyle = new GalnofenViewStyle();
				viewStyle.setDim("100%");
				viewStyle.setTheme(android.R.style.Theme_Translucent_NoTitleBar);
				viewStyle.setExitAnimation(0);

				GalnofenActivityMetadata metadata = new GalnofenActivityMetadata(
						viewStyle, progressBar, callbackCenterRef);
				GalnofenActivity.start(metadata, id, activity);
				this.show();
			} else {
				LOGGER.d("progress bar is started, subsequent start() ignored");
			}
		} catch (Exception e) {
			LOGGER.d(e);
		}
	}

	public void show() {
		try {
			if (progressBar != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
						progressBar.bringToFront();
					}
				});
			} else {
				LOGGER.d("show() must be called after start()");
			}
		} catch (Exception e) {
			LOGGER.d(e);
		}
	}

	public void hide() {
		try {
			if (progressBar != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressBar.setVisibility(View.INVISIBLE);
					}
				});
			} else {
				LOGGER.d("hide() must be called after start()");
			}
		} catch (Exception e) {
			LOGGER.d(e);
		}
	}

	/**
	 * Does not unregister by itself. Unregistration happens in `clear`, which runs only from the
	 * activity callbacks and only when a listener is set.
	 */
	public void dismiss() {
		try {
			if (progressBar != null) {
				if (callbackCenterRef.get() != null) {
					callbackCenterRef
							.get()
							.getCallback(
									DismissMethodHandler.DismissMethodHandlerCallback.class,
									callbackCenterRef.get().getChannel(id))
							.onRequestDismiss();
				}
				GalnofenActivity.cancel(id);
				progressBar = null;
			} else {
				LOGGER.d("dismiss must be called after start()");
			}
		} catch (Exception e) {
			LOGGER.d(e);
		}
	}

	private static View newProgressbar(Context context, String id) {

		return new ProgressBar(context, null,
				android.R.attr.progressBarStyleLargeInverse);
	}

	/**
	 * Passes the back-press flag through, while a failure always reports false. Without a
	 * listener, `clear` is skipped and the registration stays.
	 */
	@Override
	public void onGalnofenActivityDismiss(boolean isBackPressed) {

		if (getSpinnerListener() != null) {

			clear();

			getSpinnerListener().onSpinnerClose(isBackPressed);
		} else {
			LOGGER.d("can not get listener when activity is dismissed");
		}
	}

	@Override
	public void onGalnofenActivityFail(GalnofenException e) {
		if (getSpinnerListener() != null) {
			clear();

			getSpinnerListener().onSpinnerClose(false);
		} else {
			LOGGER.d("can not get listener when activity is failed");
		}
	}

	private SpinnerListener getSpinnerListener() {
		return this.spinnerListener;
	}

	private void clear() {
		this.progressBar = null;
		if (this.callbackCenterRef.get() != null) {
			this.callbackCenterRef.get().removeCallback(this, id);
		}
	}

	public static interface SpinnerListener {
		public void onSpinnerClose(boolean isBackPressed);
	}
}
