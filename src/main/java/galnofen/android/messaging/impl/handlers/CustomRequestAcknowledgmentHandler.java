/*
 * Handles acknowledgments of custom request messages by giving them a type tag, forwarding send
 * outcomes and received acknowledgments to the matching callback methods, and creating a
 * CustomRequestAcknowledgment from messaging data's JSON together with the request it answers. The
 * base constructor gets the receive and send callback classes, so callbacks of exactly these types
 * are served.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.CustomRequestAcknowledgment;
import galnofen.android.messaging.CustomRequestMessage;
import galnofen.android.messaging.ReceiveCustomRequestAcknowledgmentCallback;
import galnofen.android.messaging.SendCustomRequestAcknowledgmentCallback;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class CustomRequestAcknowledgmentHandler
		extends
		BaseAcknowledgmentHandler<CustomRequestAcknowledgment, CustomRequestMessage, ReceiveCustomRequestAcknowledgmentCallback, SendCustomRequestAcknowledgmentCallback> {
	
	public CustomRequestAcknowledgmentHandler(
			MessagingContext messagingContext, CallbackCenter callbackCenter) {
		super(messagingContext, callbackCenter,
				ReceiveCustomRequestAcknowledgmentCallback.class,
				SendCustomRequestAcknowledgmentCallback.class);
	}
	
	@Override
	public String getType() {
		// Differs from CustomRequestMessageHandler's "rqu" only by the "a:" prefix.
		return "a:rqu";
	}
	
	@Override
	public void handleSend(
			CustomRequestAcknowledgment customRequestAcknowledgment,
			CustomRequestAcknowledgment outboxAcknowledgment,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendCustomRequestAcknowledgmentCallback callback) {
		// All four arguments are forwarded as received; because this method throws no checked
		// exception, a send failure is visible only through the exception argument.
		callback.onSendCustomRequestAcknowledgment(customRequestAcknowledgment,
				outboxAcknowledgment, callbackContext, galnofenException);
	}
	
	@Override
	public void handleReceive(
			CustomRequestAcknowledgment customRequestAcknowledgment,
			ReceiveCustomRequestAcknowledgmentCallback callback) throws Exception {
		// Exceptions raised by the callback propagate to the caller.
		callback.onReceiveCustomRequestAcknowledgment(customRequestAcknowledgment);
	}
	
	@Override
	public CustomRequestAcknowledgment createAcknowledgment(MessagingData messagingData,
			CustomRequestMessage referencedMessage) throws Exception {
		// The referenced request message is stored with the acknowledgment; exceptions from toJson
		// or the constructor propagate.
		return new CustomRequestAcknowledgment(messagingData.toJson(), referencedMessage);
	}
	
}
