/*
 * Callback given the Application when it is created.
 */
package galnofen.android.impl.plugin.callbacks;

import android.app.Application;

import galnofen.android.Callback;

public interface ApplicationLifecycleCallback extends Callback {

	void onApplicationCreate(final Application application);
}
