/*
 * Maps each AddressType to a short wire name and to the JSON key that holds its id, using a fixed
 * table of five entries. The first static block fills the table, and the second indexes it into
 * two maps. Static blocks and initializers run in textual order, so the entries list must be
 * filled before the maps are built. Lookups with unknown input return an empty string or null
 * instead of throwing.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galnofen.android.messaging.AddressType;

public class AddressTypeUtil {

	/**
	 * These names are what find queries compare srcTy and tgtTy against. Each must be unique,
	 * because fromName is keyed by them.
	 */
	public static final String ADDRESS_TYPE_MEMBER = "m";
	public static final String ADDRESS_TYPE_MEMBERGROUP = "k";
	public static final String ADDRESS_TYPE_CHANNEL = "c";
	public static final String ADDRESS_TYPE_SYSTEM = "s";
	public static final String ADDRESS_TYPE_INSTALLINSTANCE = "i";
	
	public static final String ADDRESS_KEY_SYSTEMID = "systemId";
	public static final String ADDRESS_KEY_APPID = "appId";
	public static final String ADDRESS_KEY_MEMBERID = "memberId";
	public static final String ADDRESS_KEY_COMMUNITYID = "communityId";
	public static final String ADDRESS_KEY_CHANNELID = "channelId";
	public static final String ADDRESS_KEY_INSTALLID = "installId";

	/**
	 * Adding a new address type means adding an entry here. The lookup maps pick it up
	 * automatically.
	 */
	private static final List<AddressTypeEntry> entries = new ArrayList<AddressTypeEntry>();  
	static{
		
		entries.add(new AddressTypeEntry(AddressType.Member, ADDRESS_TYPE_MEMBER,
				ADDRESS_KEY_MEMBERID));
		entries.add(new AddressTypeEntry(AddressType.Community, ADDRESS_TYPE_MEMBERGROUP,
				ADDRESS_KEY_COMMUNITYID));
		entries.add(new AddressTypeEntry(AddressType.Channel, ADDRESS_TYPE_CHANNEL,
				ADDRESS_KEY_CHANNELID));
		entries.add(new AddressTypeEntry(AddressType.System, ADDRESS_TYPE_SYSTEM,
				ADDRESS_KEY_SYSTEMID));
		entries.add(new AddressTypeEntry(AddressType.InstallInstance, ADDRESS_TYPE_INSTALLINSTANCE,
				ADDRESS_KEY_INSTALLID));

	}
	
	private static final Map<AddressType, AddressTypeEntry> fromtype = new HashMap<AddressType, AddressTypeEntry>();
	private static final Map<String, AddressTypeEntry> fromName = new HashMap<String, AddressTypeEntry>();
	static {
		// A duplicate type or name in entries would leave only the last one in the map.
		for (AddressTypeEntry e : entries) {
			fromtype.put(e.type, e);
			fromName.put(e.name, e);
		}
	}
	
	/**
	 * For example, Channel gives "c". A type with no entry gives "".
	 */
	public static String type2Name(AddressType type){
		if (fromtype.containsKey(type)) return fromtype.get(type).name;
		return "";		
	}
	
	/**
	 * For example, "k" gives Community. An unknown or null name gives null.
	 */
	public static AddressType name2Type(String name){
		if (fromName.containsKey(name)) return fromName.get(name).type;
		return null;
		
	}

	/**
	 * For example, Member gives "memberId". A type with no entry gives "".
	 */
	public static String type2IdKey(AddressType type){
		if (fromtype.containsKey(type)) return fromtype.get(type).idKey;
		return "";		
	}

	public static class AddressTypeEntry{
		private final AddressType type;
		private final String name;
		private final String idKey;
		public AddressTypeEntry(AddressType type, String name, String idKey){
			this.type = type; this.name = name; this.idKey = idKey;
		}
	}
}
