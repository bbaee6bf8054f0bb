/*
 * Handles custom acknowledgments by giving them a type tag, forwarding send outcomes and received
 * acknowledgments to the custom-specific callback methods, and constructing a CustomAcknowledgment
 * from messaging data's JSON and the custom message it answers. Both callback classes go to the
 * base constructor so callbacks are matched by exactly these types.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomAcknowledgment;
import galnofen.android.messaging.CustomMessage;
import galnofen.android.messaging.ReceiveCustomAcknowledgmentCallback;
import galnofen.android.messaging.SendCustomAcknowledgmentCallback;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class CustomAcknowledgmentHandler
		extends
		BaseAcknowledgmentHandler<CustomAcknowledgment, CustomMessage, ReceiveCustomAcknowledgmentCallback, SendCustomAcknowledgmentCallback> {
	
	public CustomAcknowledgmentHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter) {
		super(messagingContext, callbackCenter,
				ReceiveCustomAcknowledgmentCallback.class,
				SendCustomAcknowledgmentCallback.class);
	}
	
	@Override
	public String getType() {
		// Differs from CustomMessageHandler's "u" only by the "a:" prefix.
		return "a:u";
	}
	
	@Override
	public void handleSend(CustomAcknowledgment customAcknowledgment, 
			CustomAcknowledgment outboxAcknowledgment,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendCustomAcknowledgmentCallback callback) {
		// Forwards the acknowledgment, outbox copy, context and error unchanged; because nothing
		// is thrown here, failures are seen only through the exception argument.
		callback.onSendCustomAcknowledgment(customAcknowledgment, 
				outboxAcknowledgment, callbackContext, galnofenException);
	}
	
	@Override
	public void handleReceive(CustomAcknowledgment customAcknowledgment,
			ReceiveCustomAcknowledgmentCallback callback) throws Exception {
		callback.onReceiveCustomAcknowledgment(customAcknowledgment);
	}
	
	@Override
	public CustomAcknowledgment createAcknowledgment(MessagingData messagingData,
			CustomMessage referencedMessage) throws Exception {
		// The referenced custom message is kept with the acknowledgment, and any exception from
		// toJson or the constructor reaches the caller.
		return new CustomAcknowledgment(messagingData.toJson(), referencedMessage);
	}
	
}
