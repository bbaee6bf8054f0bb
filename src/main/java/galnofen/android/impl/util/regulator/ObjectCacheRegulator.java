/*
 * Adds an object cache to the regulator. Cached values for requested keys can be fed to a
 * collector up front, and every reported value is cached under its class before waiting collectors
 * receive it.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;
import java.util.Iterator;

import galnofen.android.impl.cache.ObjectCache;

public abstract class ObjectCacheRegulator<K, V> extends Regulator<K, V> {
	protected final ObjectCache objectCache;
	protected final Class<V> vClass;

	public ObjectCacheRegulator(ObjectCache objectCache, Class<V> vClass) {
		this.objectCache = objectCache;
		this.vClass = vClass;
	}

	protected void reportCachedObjects(Iterable<K> keys,
			Collector<K, V> collector) {
		ArrayList<V> ret = new ArrayList<V>();

		Iterator<K> keyIter = keys.iterator();
		while (keyIter.hasNext()) {
			K key = keyIter.next();

			// attempt to report cached object.
			V obj = objectCache.getValue(vClass, key);
			if (obj != null) {
				ret.add(obj);
			}
		}

		// The hits go in as one batched add, so the collector checks for completion once, after
		// all of them.
		collector.add(ret);
	}

	@Override
	synchronized public void report(V member) {
		objectCache.cache(vClass, member);
		super.report(member);
	}
}
