/*
 * Serializes a channel target address by nesting its Channel, serialized through the
 * SerializerManager, under the key channel; deserializing rebuilds a ChannelTarget from that
 * nested object.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.ChannelTarget;

import org.json.JSONObject;

public class ChannelTargetSerializer extends BaseAddressSerializer<ChannelTarget> implements Serializer<ChannelTarget>  {

    @Override
    public JSONObject serializeAddress(JSONObject jsonObject, ChannelTarget targetAddress,
                                       SerializerManager serializerManager) throws Exception {
        jsonObject.put("channel", serializerManager.serialize(Channel.class, targetAddress.getChannel()));
        return jsonObject;
    }   

    @Override
    public ChannelTarget deserializeAddress(JSONObject jsonObject, App app, String installId,
                                            SerializerManager serializerManager) throws Exception {
        // Only the nested channel is read; a missing channel key makes getJSONObject throw a
        // JSONException.
        return new ChannelTarget(serializerManager.<Channel>deserialize(
                Channel.class, jsonObject.getJSONObject("channel")));
    }

    @Override
    public Class<ChannelTarget> getHandlingClass() {
      return ChannelTarget.class;
    }

}
