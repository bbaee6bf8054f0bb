/*
 * Tracks one batch request. Each key starts as missing and is crossed off when a value with that
 * key, or an error for it, arrives. Once none remain, the listener gets the gathered values and
 * the error map, or null when there were no errors.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import galnofen.android.GalnofenException;

public class Collector<K, V> {
	protected final ArrayList<V> collection;
	protected final HashMap<K, GalnofenException> errorMap;
	protected final List<K> listOfKeys;
	protected final ArrayList<K> listOfKeysLeft;
	private final CollectorListener<K, V> completeListener;
	private final Regulator<K, V> regulator;

	public Collector(Regulator<K, V> regulator, List<K> keys,
			CollectorListener<K, V> completeListener) {
		collection = new ArrayList<V>();
		errorMap = new HashMap<K, GalnofenException>();

		this.regulator = regulator;

		listOfKeys = keys;
		// The key list is copied, so crossing keys off leaves the caller's list intact.
		// getListOfKeysMissing returns this live copy.
		listOfKeysLeft = new ArrayList<K>(keys);
		this.completeListener = completeListener;
	}

	public List<K> getListOfKeys() {
		return listOfKeys;
	}

	public ArrayList<K> getListOfKeysMissing() {
		return listOfKeysLeft;
	}

	public boolean isDone() {
		return listOfKeysLeft.size() == 0;
	}

	public void complete() {
		if (completeListener != null) {
			completeListener.onComplete(collection,
					errorMap.isEmpty() ? null : errorMap);
		}
	}

	public void addError(K k, GalnofenException e) {
		listOfKeysLeft.remove(k);
		errorMap.put(k, e);

		if (isDone()) {
			complete();
		}
	}

	public void add(V member) {
		addValue(member);

		if (isDone()) {
			complete();
		}
	}

	private void addValue(V obj) {
		// A value whose key is not missing, because it was unrequested or already delivered, is
		// dropped and not collected twice.
		if (listOfKeysLeft.remove(regulator.getKey(obj))) {
			collection.add(obj);
		}
	}

	public void add(List<V> members) {
		Iterator<V> iterator = members.iterator();
		while (iterator.hasNext()) {
			V member = iterator.next();

			addValue(member);
		}

		// Completion is checked once after the whole list. An empty key list therefore completes
		// at the first list add, such as the cached-object report.
		if (isDone()) {
			complete();
		}
	}
}
