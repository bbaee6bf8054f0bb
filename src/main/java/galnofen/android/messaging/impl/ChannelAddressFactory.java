/*
 * Turns channel address data into ChannelSource and ChannelTarget objects and back. Creating an
 * address is asynchronous: the channel id is looked up through the ChannelRegulator, and the
 * listener gets either an address built from the matching Channel, with app and install id copied
 * from the data, or an error. The JSON forms add the channel id to the app and install id written
 * by the base factory, and the convert methods swap source and target while keeping channel,
 * install id and app.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.App;
import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.util.regulator.CollectorListener;
import galnofen.android.messaging.Channel;
import galnofen.android.messaging.ChannelSource;
import galnofen.android.messaging.ChannelTarget;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.regulators.ChannelRegulator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelAddressFactory extends BaseAddressFactory<ChannelSource, 
                                                      ChannelTarget> 
                                  implements AddressFactory<ChannelSource, 
                                                            ChannelTarget> {

  private final ChannelRegulator channelRegulator;
                                                              
  public ChannelAddressFactory(ChannelRegulator channelRegulator) {
    this.channelRegulator = channelRegulator;
  }                                                                 
                                                              
  @Override
  public String getType() {
    return AddressTypeUtil.ADDRESS_TYPE_CHANNEL;
  }

  @Override
  public Class<? extends ChannelSource>[] getSourceClass() {
    // Lists the public ChannelSource type and its nested implementation, ChannelSourceImpl, as
    // handled source classes.
    return new Class[] { ChannelSource.class, ChannelSourceImpl.class };
  }

  @Override
  public Class<? extends ChannelTarget>[] getTargetClass() {
    return new Class[] { ChannelTarget.class };
  } 
  
  @Override
  public void createSourceMessageAddress(final MessageAddressData sourceData, final CompleteListener<SourceAddress, Exception> listener) {
    try {
      // Kept final so the callback can compare each returned channel against the requested id.
      final String channelId = sourceData.getChannelId();
      channelRegulator.findChannelByChannelId(sourceData.getChannelId(), new CollectorListener<String,Channel>() {

        @Override
        public void onComplete(ArrayList<Channel> successes,
                               HashMap<String, GalnofenException> errors) {
          
          // Any error entry, whatever its key, fails the whole lookup with a MessageException,
          // even if successes were also returned.
          if (errors != null && !errors.isEmpty()) {
            listener.onComplete(null, ExceptionManager.newException(MessageException.class, "Channel not found"));
            return;
          }
          
          // The first returned channel whose id equals the requested id wins; the return ends the
          // loop so duplicates do not trigger a second listener call.
          for(Channel channel : successes) {
            if (channel.getChannelId().equals(channelId)) {
              ChannelSource sourceAddress = new ChannelSourceImpl(channel);
              ChannelAddressFactory.this.fillInAppAndInstallIdForAddress(sourceData, sourceAddress);
              listener.onComplete(sourceAddress, null);
              
              return;
            }
          }
        }
      });
    }
    catch(Exception e) {
      // Only exceptions thrown while starting the lookup arrive here; they reach the listener
      // unwrapped, unlike lookup errors.
      listener.onComplete(null, e);
    }
  }

  @Override
  public void createTargetMessageAddress(final MessageAddressData targetData, final CompleteListener<TargetAddress, Exception> listener) {
    try {
      final String channelId = targetData.getChannelId();
      // Same lookup and matching rules as the source case, but builds a ChannelTarget.
      channelRegulator.findChannelByChannelId(targetData.getChannelId(), new CollectorListener<String,Channel>() {

        @Override
        public void onComplete(ArrayList<Channel> successes,
                               HashMap<String, GalnofenException> errors) {
          if (errors != null && !errors.isEmpty()) {
            listener.onComplete(null, ExceptionManager.newException(MessageException.class, "Channel not found"));
            return;
          }
          
          for(Channel channel : successes) {
            if (channel.getChannelId().equals(channelId)) {
              ChannelTarget targetAddress = new ChannelTarget(channel);
              ChannelAddressFactory.this.fillInAppAndInstallIdForAddress(targetData, targetAddress);
              listener.onComplete(targetAddress, null);
              
              return;
            }
          }
        }
      });
    }
    catch(Exception e) {
      listener.onComplete(null, e);
    }
  }  

  @Override
  public JSONObject createJsonFromSourceAddress(ChannelSource sourceAddress) throws JSONException {
    // Starts from the app and install id fields and adds the channel id;
    // createJsonFromTargetAddress builds the same shape.
    JSONObject jsonObject = createJsonWithAppAndInstallId(sourceAddress);
    jsonObject.put(AddressTypeUtil.ADDRESS_KEY_CHANNELID, sourceAddress.getChannel().getChannelId());
    return jsonObject;
  }

  @Override
  public JSONObject createJsonFromTargetAddress(ChannelTarget targetAddress) throws JSONException {
    JSONObject jsonObject = createJsonWithAppAndInstallId(targetAddress);
    jsonObject.put(AddressTypeUtil.ADDRESS_KEY_CHANNELID, targetAddress.getChannel().getChannelId());
    return jsonObject;
  }
  
  @Override
  public ChannelSource convertToSourceAddress(ChannelTarget targetAddress) {
    // Keeps the same Channel, install id and app, so a source made from a target refers to the
    // same channel.
    return new ChannelSourceImpl(targetAddress.getChannel(), targetAddress.getInstallId(), targetAddress.getApp());
  }
  
  @Override
  public ChannelTarget convertToTargetAddress(ChannelSource sourceAddress) {
      return new ChannelTarget(sourceAddress.getChannel(), sourceAddress.getInstallId(), sourceAddress.getApp());
  } 
  
  /**
   * *******************************************************************************************
   * Inner class ChannelSource
   * *******************************************************************************************
   */  
  
  final static class ChannelSourceImpl extends ChannelSource {

    /**
     * Channel only; app and install id are set afterwards, as fillInAppAndInstallIdForAddress does
     * in createSourceMessageAddress.
     */
    protected ChannelSourceImpl(Channel channel) {
      super(channel);
    }  
    
    /**
     * Full form used when converting a target, where app and install id are already known.
     */
    protected ChannelSourceImpl(Channel channel, String installId, App app) {
      super(channel, installId, app);
    }     
    
  } 

}
