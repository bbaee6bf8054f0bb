/*
 * Builds system-type source and target message addresses from MessageAddressData, writes them to
 * JSON, and converts one form into the other. The two create methods build the address from the
 * system id, let the base class fill in app and install id, and then call the listener before
 * returning, with the error argument always null. The JSON methods start from the base-class
 * object that already holds app and install id and add the system id under the shared key.
 * Conversions copy system id, install id and app unchanged, so a source converted to a target and
 * back keeps all three values.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.SystemSource;
import galnofen.android.messaging.SystemTarget;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemAddressFactory extends BaseAddressFactory<SystemSource, SystemTarget> implements AddressFactory<SystemSource, SystemTarget>{
	
	@Override
	public String getType() {
		return AddressTypeUtil.ADDRESS_TYPE_SYSTEM;
	}

	/**
	 * Reports both the declared SystemSource type and the nested SystemSourceImpl that this
	 * factory and SystemSourceSerializer actually instantiate.
	 */
	@Override
	public Class<? extends SystemSource>[] getSourceClass() {
		@SuppressWarnings("unchecked")
		final Class<? extends SystemSource>[] classes = new Class[]{SystemSource.class, SystemSourceImpl.class};
		return classes;
	}

	/**
	 * Only one class here, because targets are created directly as SystemTarget rather than
	 * through a nested subtype.
	 */
	@Override
	public Class<? extends SystemTarget>[] getTargetClass() {
		@SuppressWarnings("unchecked")
		final Class<? extends SystemTarget>[] classes = new Class[]{SystemTarget.class};
		return classes;
	}
	
	@Override
	public void createSourceMessageAddress(MessageAddressData sourceData,
			CompleteListener<SourceAddress, Exception> listener) {
		// The address starts with only the system id; app and install id are added on the next
		// line, so the listener never sees a half-filled address.
		SystemSource sourceAddress = new SystemSourceImpl(sourceData.getSystemId());
		this.fillInAppAndInstallIdForAddress(sourceData, sourceAddress);
		listener.onComplete(sourceAddress, null);
	}

	@Override
	public void createTargetMessageAddress(MessageAddressData targetData,
			CompleteListener<TargetAddress, Exception> listener) {
		// Same two steps as the source path: construct from the system id, fill app and install
		// id, then report with a null error.
		SystemTarget targetAddress = new SystemTarget(targetData.getSystemId());
		this.fillInAppAndInstallIdForAddress(targetData, targetAddress);
		listener.onComplete(targetAddress, null);
	}

	@Override
	public JSONObject createJsonFromSourceAddress(SystemSource sourceAddress) throws JSONException{
		JSONObject jsonObject = this.createJsonWithAppAndInstallId(sourceAddress);
		jsonObject.put(AddressTypeUtil.ADDRESS_KEY_SYSTEMID, sourceAddress.getSystemId());
		return jsonObject;
	}

	@Override
	public JSONObject createJsonFromTargetAddress(SystemTarget targetAddress) throws JSONException{
		JSONObject jsonObject = this.createJsonWithAppAndInstallId(targetAddress);
		jsonObject.put(AddressTypeUtil.ADDRESS_KEY_SYSTEMID, targetAddress.getSystemId());
		return jsonObject;
	}

	@Override
	public SystemTarget convertToTargetAddress(SystemSource sourceAddress) {
		// Uses the three-argument constructor so app and install id carry over rather than being
		// filled in again from address data.
		return new SystemTarget(sourceAddress.getSystemId(), sourceAddress.getInstallId(), sourceAddress.getApp());
	}

	@Override
	public SystemSource convertToSourceAddress(SystemTarget targetAddress) {
		return new SystemSourceImpl(targetAddress.getSystemId(), targetAddress.getInstallId(), targetAddress.getApp());
	}
	
	/**
	 * The concrete SystemSource built throughout this package, including by
	 * SystemSourceSerializer; it adds no state or behaviour beyond forwarding to the two
	 * SystemSource constructors.
	 */
	static final class SystemSourceImpl extends SystemSource {

		protected SystemSourceImpl(String systemId) {
			super(systemId);
		}

		protected SystemSourceImpl(String systemId, String installId, App app) {
			super(systemId, installId, app);
		}
		
	}

}
