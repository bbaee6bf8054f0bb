/*
 * Contract for one address type. A factory builds source and target addresses asynchronously from
 * raw address data, writes them to JSON, and converts between the source and target forms.
 * AddressFactoryRegistry indexes each factory by getType() and by the classes it declares.
 */
package galnofen.android.messaging.impl;

import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public interface AddressFactory<S extends SourceAddress, T extends TargetAddress> {
	/**
	 * This value is the registry's key for get(String). AcknowledgmentSendRequest looks up "m"
	 * through it.
	 */
	public String getType();
	
	
	/**
	 * Every class returned here and by getTargetClass becomes a key in the registry's class
	 * lookup.
	 */
	public Class<? extends S>[] getSourceClass();
	public Class<? extends T>[] getTargetClass();
	
	public SourceAddress createCurrentUserSourceAddress(MessagingEventContext messagingEventContext);
		
	/**
	 * The result is delivered through onComplete rather than returned.
	 */
	public void createSourceMessageAddress(MessageAddressData sourceData, CompleteListener<SourceAddress, Exception> onComplete);
	public void createTargetMessageAddress(MessageAddressData targetData, CompleteListener<TargetAddress, Exception> onComplete);
	
	public JSONObject createJsonFromSourceAddress(S sourceAddress) throws JSONException;
	public JSONObject createJsonFromTargetAddress(T targetAddress) throws JSONException;
	
	public T convertToTargetAddress(S sourceAddress);
	public S convertToSourceAddress(T targetAddress);
}
