/*
 * Listener contract that OptOut calls after every setter and on refresh.
 */
package galnofen.android.impl;

import galnofen.android.Callback;

public interface OptOutChangeCallback extends Callback {

	public void onOptOutChange();
	
}
