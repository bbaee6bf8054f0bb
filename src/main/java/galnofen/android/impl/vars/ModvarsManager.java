/*
 * Keeps producers and aggregators by name and serves their values on demand. Each lookup refreshes
 * the producers it touches before reading them; an aggregator's listed producers are refreshed one
 * by one and their Modvars handed to inject. Bulk reads go through a lazy iterator, so refreshing
 * happens as the caller advances.
 */
package galnofen.android.impl.vars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class ModvarsManager {

	private static final Logger LOGGER = new Logger(ModvarsManager.class, "MODVARS");
	
	private final HashMap<String, ModvarsProducer> producers;
	private final HashMap<String, ModvarsAggregator> aggregators;

	public ModvarsManager() {
		this.producers = new HashMap<String, ModvarsProducer>();
		aggregators = new HashMap<String, ModvarsAggregator>();
	}

	/**
	 * The first object registered under a name wins; a second one with the same name, or the same
	 * instance again, is ignored.
	 */
	public void register(ModvarsProducer producer) {
		if (!producers.containsValue(producer) && !producers.containsKey(producer.getName())) {
			producers.put(producer.getName(), producer);
		}
	}

	public void register(ModvarsAggregator aggregator) {
		if (!aggregators.containsValue(aggregator) && !aggregators.containsKey(aggregator.getName())) {
			aggregators.put(aggregator.getName(), aggregator);
		}
	}

	/**
	 * Returns the live key set of producers only; aggregator names are not listed.
	 */
	public Set<String> list() {
		return producers.keySet();
	}

	private Modvars getModvars(String name) {
		Modvars modVars;
		// A producer wins over an aggregator of the same name. An unknown name gets a new Modvars
		// with an empty object, which isEmpty does not treat as empty.
		if (producers.containsKey(name)) {
			ModvarsProducer producer = producers.get(name);
			producer.refresh();
			modVars = producer.getModVars();
		} else if (aggregators.containsKey(name)) {
			ModvarsAggregator aggregator = aggregators.get(name);
			ArrayList<Modvars> selectedModvars = new ArrayList<Modvars>();
			for (String producerName : aggregator.getNamesOfModvarsToAggregate()) {
				// Listed names with no registered producer are skipped silently.
				if (producers.containsKey(producerName)) {
					ModvarsProducer producer = producers.get(producerName);
					producer.refresh();
					selectedModvars.add(producer.getModVars());
				}
			}
			aggregator.inject(selectedModvars);
			modVars = aggregator.getModVars();
		} else {
			modVars = new Modvars(name, new JSONObject());
		}
		return modVars;
	}

	public Modvars get(String name) {
		return getModvars(name);
	}

	public HashMap<String, Modvars> getMultiple(String... names) {
		return getMultiple(Arrays.asList(names));
	}

	public HashMap<String, Modvars> getAll() {
		HashSet<String> keys = new HashSet<String>();
		keys.addAll(producers.keySet());
		keys.addAll(aggregators.keySet());
		// A name used in both maps appears once in the set and resolves to the producer.
		return getMultiple(keys);
	}

	public HashMap<String, Modvars> getMultiple(Collection<String> name) {
		final Iterator<Modvars> it = modvarsIterator(name);
		final HashMap<String, Modvars> modvarsMap = new HashMap<String, Modvars>();
		while(it.hasNext()) {
			// A failing lookup is logged and skipped; the underlying iterator has already
			// advanced, so the loop moves on.
			try {
				Modvars m = it.next();
				modvarsMap.put(m.key, m);
			} catch (Exception e) {
				// log and move on to be forgive-full
				LOGGER.d("Error getting modvars " + name + " " +  e.getMessage());
			}
		}
		return modvarsMap;
	}
	
	public Iterator<Modvars> modvarsIterator(Collection<String> names) {
		final Iterator<String> it = names.iterator();
		return new Iterator<Modvars>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public Modvars next() {
				return getModvars(it.next());
			}

			@Override
			public void remove() {
				it.remove();
			}
			
		};
	}

}
