/*
 * Receives a finished batch's values, plus errors by key only when some keys failed.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.GalnofenException;

public interface CollectorListener<K, T> {
	public void onComplete(ArrayList<T> collection,
			HashMap<K, GalnofenException> errorMap);
}
