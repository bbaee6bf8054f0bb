/*
 * Serializes a channel source address by nesting its Channel, serialized through the
 * SerializerManager, under the key channel in the JSON passed in by the base address serializer.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.ChannelSource;

import org.json.JSONObject;

public class ChannelSourceSerializer extends BaseAddressSerializer<ChannelSource> implements Serializer<ChannelSource>  {

    @Override
    public JSONObject serializeAddress(JSONObject jsonObject, ChannelSource sourceAddress,
                                       SerializerManager serializerManager) throws Exception {
        
        jsonObject.put("channel", serializerManager.serialize(Channel.class, sourceAddress.getChannel()));
        
        return jsonObject;
    }   

    @Override
    public ChannelSource deserializeAddress(JSONObject jsonObject, App app, String installId,
                                            SerializerManager serializerManager) throws Exception  {
        // Rebuilds the source from the nested channel object alone; getJSONObject throws a
        // JSONException when the channel key is absent.
        return new ChannelAddressFactory.ChannelSourceImpl(
                serializerManager.<Channel>deserialize(Channel.class, jsonObject.getJSONObject("channel")));
    }

    @Override
    public Class<ChannelSource> getHandlingClass() {
      return ChannelSource.class;
    }

}
