/*
 * Plugs Channel into the SerializerManager by delegating both directions to ChannelFactory, so
 * channels are stored as the id-and-name JSON it produces.
 */
package galnofen.android.messaging.impl;

import galnofen.android.impl.serializer.Serializer;
import galnofen.android.impl.serializer.SerializerManager;
import galnofen.android.messaging.Channel;

import org.json.JSONObject;

public class ChannelSerializer implements Serializer<Channel>  {

  @Override
  public Class<Channel> getHandlingClass() { return Channel.class; }

  @Override
  public JSONObject serialize(Channel channel, SerializerManager serializerManager) throws Exception {
    return ChannelFactory.toJson(channel);
  }

  @Override
  public Channel deserialize(JSONObject jsonObject,
                             SerializerManager serializerManager)
      throws Exception {
    return ChannelFactory.generateChannel(jsonObject);
  }

}
