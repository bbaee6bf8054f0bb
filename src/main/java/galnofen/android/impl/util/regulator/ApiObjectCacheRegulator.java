/*
 * Serves a batch of key lookups. Cached values go to the collector first, and the collector is
 * then registered for the keys still missing. Only the keys no other collector already waits on
 * are passed to the subclass's execute, so a key in flight is fetched once.
 */
package galnofen.android.impl.util.regulator;

import java.util.ArrayList;

import galnofen.android.impl.api.ApiManager;
import galnofen.android.impl.cache.ObjectCache;

public abstract class ApiObjectCacheRegulator<K, V> extends
		ObjectCacheRegulator<K, V> {

	protected final ApiManager apiManager;

	public ApiObjectCacheRegulator(ApiManager apiManager,
			ObjectCache objectCache, Class<V> vClass) {
		super(objectCache, vClass);
		this.apiManager = apiManager;
	}

	protected void regulatesApi(ArrayList<K> keys,
			CollectorListener<K, V> completeListener) throws Exception {

		Collector<K, V> collector = new Collector<K, V>(this, keys,
				completeListener);

		// Find cached objects.
		reportCachedObjects(keys, collector);

		// Now check on keys that we aren't collecting.
		final ArrayList<K> listOfKeysLeft = collector.getListOfKeysMissing();
		// This filter must run before addCollector registers this collector; afterwards every
		// missing key would look in flight. Example: with keys a and b, a cached and b awaited
		// elsewhere, nothing is executed and this collector waits for b.
		final ArrayList<K> listOfKeysLeftAfterRemoval = removeAllKeysThatIsAlreadyRegulating(listOfKeysLeft);

		// Only regulating iff we miss some objects.
		if (collector.getListOfKeysMissing().size() > 0) {
			addCollector(collector);
		}

		// Only execute those that are available.
		if (listOfKeysLeftAfterRemoval.size() > 0) {
			execute(listOfKeysLeftAfterRemoval, collector);
		}
	}

	abstract protected void execute(final ArrayList<K> keys,
			final Collector<K, V> collector) throws Exception;
}
