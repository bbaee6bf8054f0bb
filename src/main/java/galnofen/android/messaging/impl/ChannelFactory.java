/*
 * Creates Channel objects from JSON through the private ChannelImpl subclass and writes a Channel
 * back as JSON holding its id and name.
 */
package galnofen.android.messaging.impl;

import galnofen.android.messaging.Channel;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFactory {
  
  public static Channel generateChannel(JSONObject jsonObject) throws JSONException {
    return new ChannelFactory.ChannelImpl(jsonObject);
  }
  
  public static JSONObject toJson(Channel channel) throws JSONException {
      JSONObject jsonObject = new JSONObject();
      
      // Only id and name are written, so any other channel data is not kept in this JSON form.
      jsonObject.put("id", channel.getChannelId());
      jsonObject.put("name", channel.getName());
      
      return jsonObject;
  }
  
  /**
   * *******************************************************************************************
   * Inner class Channel
   * *******************************************************************************************
   */  
  
  private final static class ChannelImpl extends Channel {

    protected ChannelImpl(JSONObject jsonObject) throws JSONException {
      super(jsonObject);
    }  
    
  }   

}
