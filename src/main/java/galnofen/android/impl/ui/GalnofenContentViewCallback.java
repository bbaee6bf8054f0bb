/*
 * Callback reporting whether a content view became ready or failed with an exception.
 */
package galnofen.android.impl.ui;

import galnofen.android.Callback;
import galnofen.android.GalnofenException;

public interface GalnofenContentViewCallback extends Callback {
	void onContentViewReady();
	void onContentViewFail(GalnofenException e);
}
