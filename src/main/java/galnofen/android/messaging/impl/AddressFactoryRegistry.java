/*
 * Indexes address factories in two ways: by their type string and by every source and target class
 * they declare. Callers can then find the factory either from a type name or from a concrete
 * address object.
 */
package galnofen.android.messaging.impl;

import java.util.HashMap;

import galnofen.android.messaging.Address;

public class AddressFactoryRegistry {
	private final HashMap<String, AddressFactory> tyMap = new HashMap<String, AddressFactory>();
	private final HashMap<Class<? extends Address>, AddressFactory> classMap = new HashMap<Class<? extends Address>, AddressFactory>();
	
	public void register(AddressFactory factory){
		// A null factory is silently ignored.
		if (factory != null){
			String key = factory.getType();
			// A later factory with the same type string, or one that declares the same class,
			// replaces the earlier entry.
			tyMap.put(key, factory);
			Class<?>[] srcClasses = factory.getSourceClass();
			for (int i = 0; i < srcClasses.length; i++){
				classMap.put((Class<? extends Address>) srcClasses[i], factory);
			}
			Class<?>[] tgtClasses = factory.getTargetClass();
			for (int i = 0; i < tgtClasses.length; i++){
				classMap.put((Class<? extends Address>) tgtClasses[i], factory);
			}
		}
	}
	
	public AddressFactory get(String ty){
		return tyMap.get(ty);
	}
	
	/**
	 * Matches the exact class only. A subclass that no factory lists returns null.
	 */
	public AddressFactory getByClass(Class<? extends Address> clz){
		return classMap.get(clz);
	}
}
