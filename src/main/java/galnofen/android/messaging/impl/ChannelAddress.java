/*
 * Address of a channel, pairing the Channel with the install id and app kept by BaseAddress; its
 * type is always AddressType.Channel.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.messaging.AddressType;
import galnofen.android.messaging.Channel;

public abstract class ChannelAddress<T extends ChannelAddress> extends BaseAddress<T> {

  private final Channel channel;
  
  protected ChannelAddress(Channel channel, String installId, App app) {
    super(installId, app); 
    this.channel = channel;
  }   

  @Override
  public AddressType getType() {
    return AddressType.Channel;
  }
  
  public Channel getChannel() {
    return channel;
  }
    
}
