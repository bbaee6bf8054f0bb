/*
 * Wraps the JSON of a message's source or target address and reads its fields by key. Each getter
 * uses optString with a null fallback, so an absent key yields null. The type comes from the ty
 * key through AddressTypeUtil, and getAddressId looks up the id under whichever key that type maps
 * to.
 */
package galnofen.android.messaging.impl;

import galnofen.android.messaging.AddressType;

import org.json.JSONObject;

/**
 * The source or target address of a message as the JSON of the message holds it.
 */
public class MessageAddressData {

    private final JSONObject json;

    public MessageAddressData(JSONObject json) {
        // A null argument is replaced by an empty object, so the getters never work on a null
        // JSON.
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject getJson() {
        return json;
    }

    public String getTypeString() {
        return json.optString("ty", null);
    }

    public AddressType getType() {
        return AddressTypeUtil.name2Type(getTypeString());
    }

    public String getAddressId() {
        return json.optString(AddressTypeUtil.type2IdKey(getType()), null);
    }

    public String getInstallId() {
        return json.optString(AddressTypeUtil.ADDRESS_KEY_INSTALLID, null);
    }

    public String getMemberId() {
        return json.optString(AddressTypeUtil.ADDRESS_KEY_MEMBERID, null);
    }

    public String getAppId() {
        return json.optString(AddressTypeUtil.ADDRESS_KEY_APPID, null);
    }

    public String getChannelId() {
        return json.optString(AddressTypeUtil.ADDRESS_KEY_CHANNELID, null);
    }

    public String getSystemId() {
        return json.optString(AddressTypeUtil.ADDRESS_KEY_SYSTEMID, null);
    }

}
