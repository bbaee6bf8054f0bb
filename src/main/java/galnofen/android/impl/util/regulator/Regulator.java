/*
 * Lets many collectors wait on the same keys; the map holds, for each key, the collectors still
 * missing it. A report derives the value's key via getKey, hands the value to every waiting
 * collector, empties that list and drops the key. Errors fan out the same way. isCollecting tells
 * callers whether a key is already awaited, so it need not be requested twice.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.GalnofenException;

public abstract class Regulator<K, V> {
	protected final ConcurrentHashMap<K, ArrayList<Collector<K, V>>> map;

	public Regulator() {
		map = new ConcurrentHashMap<K, ArrayList<Collector<K, V>>>();
	}

	synchronized public boolean isCollecting(Object key) {
		// A key whose list is empty counts as not being collected.
		return map.containsKey(key) && !map.get(key).isEmpty();
	}

	synchronized protected void addCollector(Collector<K, V> collector) {
		List<K> keys = collector.getListOfKeysMissing();

		Iterator<K> iter = keys.iterator();
		while (iter.hasNext()) {
			K key = iter.next();

			// It is possible that your list may contain null.
			if (key != null) {
				// A collector waiting on several keys is listed under each of them and leaves each
				// list as that key is reported.
				getCollectors(key).add(collector);

			}
		}

	}

	protected ArrayList<Collector<K, V>> getCollectors(K key) {
		ArrayList<Collector<K, V>> ret = null;
		// The first lookup of a key creates and stores an empty list, so reading a key's
		// collectors also puts the key in the map.
		if (!map.containsKey(key)) {
			ret = new ArrayList<Collector<K, V>>();
			map.putIfAbsent(key, ret);
		} else {
			ret = map.get(key);
		}

		return ret;
	}

	protected void reportCollectors(V member) {
		final K key = getKey(member);

		if (isCollecting(key)) {
			ArrayList<Collector<K, V>> collectors = getCollectors(key);
			Iterator<Collector<K, V>> iterator = collectors.iterator();
			while (iterator.hasNext()) {
				Collector<K, V> collector = iterator.next();

				collector.add(member);

				// Each collector is removed after delivery, so a later report of the same key
				// reaches no one. sanitize then drops the empty entry.
				iterator.remove();
			}

			sanitize(key);
		}
	}

	private synchronized void sanitize(K key) {
		if (map.containsKey(key) && map.get(key).isEmpty()) {
			map.remove(key);
		}
	}

	protected void reportCollectorsError(K key, GalnofenException e) {
		if (isCollecting(key)) {
			ArrayList<Collector<K, V>> collectors = getCollectors(key);
			Iterator<Collector<K, V>> iterator = collectors.iterator();
			while (iterator.hasNext()) {
				Collector<K, V> collector = iterator.next();

				collector.addError(key, e);

				iterator.remove();
			}

			sanitize(key);
		}
	}

	synchronized public void reportError(K key, GalnofenException error) {
		reportCollectorsError(key, error);
	}

	synchronized public void reportError(HashMap<K, GalnofenException> error) {
		Iterator<Map.Entry<K, GalnofenException>> iter = error.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<K, GalnofenException> entry = iter.next();
			reportCollectorsError(entry.getKey(), entry.getValue());
		}
	}

	synchronized public void report(Collection<V> members) {
		Iterator<V> iterator = members.iterator();
		while (iterator.hasNext()) {
			V member = iterator.next();

			// Each element goes through report(V), so a subclass override such as caching applies
			// to every element.
			report(member);
		}
	}

	synchronized public void report(V member) {
		reportCollectors(member);
	}

	protected ArrayList<K> removeAllKeysThatIsAlreadyRegulating(
			Iterable<K> keys) {
		ArrayList<K> ret = new ArrayList<K>();

		final Iterator<K> iter = keys.iterator();
		while (iter.hasNext()) {
			final K key = iter.next();

			if (!isCollecting(key)) {
				ret.add(key);
			}
		}

		return ret;
	}

	/**
	 * This must return the key a value was requested under. Both Collector and reportCollectors
	 * match values to waiting keys through it.
	 */
	public abstract K getKey(V member);
}
