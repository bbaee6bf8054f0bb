/*
 * Common base for acknowledgment handlers: it ties each acknowledgment type to its message type
 * through the generics and passes the context, callback center and the two callback classes to
 * BaseMessagingHandler. Tags, dispatch and construction are left to subclasses.
 */
package galnofen.android.messaging.impl.handlers;

import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.BaseMessagingHandler;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;
import galnofen.android.messaging.impl.SendMessagingCallback;

abstract public class BaseAcknowledgmentHandler<A extends Acknowledgment<M>, M extends Message<A>, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback>
		extends BaseMessagingHandler<RC, SC> implements
		AcknowledgmentHandler<A, M, RC, SC> {
	protected final Logger LOGGER = new Logger(BaseAcknowledgmentHandler.class);
	
	public BaseAcknowledgmentHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, Class<RC> receiveCallbackClass,
			Class<SC> sendCallbackClass) {
		// The parent constructor takes the callback classes first, unlike this constructor's
		// parameter order.
		super(receiveCallbackClass, sendCallbackClass, messagingContext,
				callbackCenter);
	}
}
