/*
 * Handles alert acknowledgments by giving them a type tag, forwarding send outcomes and received
 * acknowledgments to the alert-specific callback methods, and building an AlertAcknowledgment from
 * messaging data's JSON and the alert it answers. The constructor hands the two callback classes
 * to the base so the messaging layer can work with callbacks of exactly these types.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.messaging.AlertAcknowledgment;
import galnofen.android.messaging.AlertMessage;
import galnofen.android.messaging.ReceiveAlertAcknowledgmentCallback;
import galnofen.android.messaging.SendAlertAcknowledgmentCallback;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;

public class AlertAcknowledgmentHandler
		extends
		BaseAcknowledgmentHandler<AlertAcknowledgment, AlertMessage, ReceiveAlertAcknowledgmentCallback, SendAlertAcknowledgmentCallback> {
	
	public AlertAcknowledgmentHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter) {
		super(messagingContext, callbackCenter,
				ReceiveAlertAcknowledgmentCallback.class,
				SendAlertAcknowledgmentCallback.class);
	}
	
	@Override
	public String getType() {
		// Differs from AlertMessageHandler's "t" only by the "a:" prefix.
		return "a:t";
	}
	
	@Override
	public void handleSend(AlertAcknowledgment alertAcknowledgment,
			AlertAcknowledgment outboxAcknowledgment,
			CallbackContext callbackContext,
			GalnofenException galnofenException,
			SendAlertAcknowledgmentCallback callback) {
		// Forwards all four arguments unchanged; a failure reaches the callback as the exception
		// argument, because this method declares no checked exception.
		callback.onSendAlertAcknowledgment(alertAcknowledgment,
				outboxAcknowledgment, callbackContext, galnofenException);
	}
	
	@Override
	public void handleReceive(AlertAcknowledgment alertAcknowledgment,
			ReceiveAlertAcknowledgmentCallback callback) throws Exception {
		callback.onReceiveAlertAcknowledgment(alertAcknowledgment);
	}
	
	@Override
	public AlertAcknowledgment createAcknowledgment(
			MessagingData messagingData, AlertMessage referencedMessage)
			throws Exception {
		// Keeps the alert being acknowledged; any exception from toJson or the constructor
		// propagates to the caller.
		return new AlertAcknowledgment(messagingData.toJson(), referencedMessage);
	}
	
}
