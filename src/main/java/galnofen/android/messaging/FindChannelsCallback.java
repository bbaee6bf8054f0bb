/*
 * Declares the callback that receives the channels found, the context and an error; on failure
 * FindChannelsCommand passes a null list.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindChannels.
 */
public interface FindChannelsCallback extends Callback {
	void onFindChannels(ArrayList<Channel> channelList, CallbackContext context, GalnofenException error);
}
