/*
 * Shared helpers for address factories. One copies the install id from raw address data onto an
 * address. The other starts an address's JSON with its type, app id and install id.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAddressFactory<S extends SourceAddress, T extends TargetAddress> implements AddressFactory<S, T> {

	public BaseAddressFactory() {
		super();
	}
	
	public BaseAddress fillInAppAndInstallIdForAddress(MessageAddressData addressData, BaseAddress address) {
		// Only the install id is copied. The address's app is left as it was.
		address.setInstallId(addressData.getInstallId());
		return address;
	}
	
	public JSONObject createJsonWithAppAndInstallId(BaseAddress implAddress) throws JSONException {
		JSONObject json =new JSONObject();
		// "ty" comes from this factory's getType(). The appId and installId keys are left out when
		// their values are null.
		json.put("ty", getType());
		App app = implAddress.getApp();
		if(app != null){
			json.put(AddressTypeUtil.ADDRESS_KEY_APPID, implAddress.getApp().getAppId());
		}
		String installId = implAddress.getInstallId();
		if(installId != null){
			json.put(AddressTypeUtil.ADDRESS_KEY_INSTALLID, implAddress.getInstallId());
		}
		return json;
	}
	
	@Override
	public SourceAddress createCurrentUserSourceAddress(MessagingEventContext messagingEventContext) {
		// By default there is no current-user address. The member factory that
		// AcknowledgmentSendRequest calls must override this to return a usable source address.
		return null;
	}
}
