/*
 * Holds what a messaging handler needs: the callback classes for received and sent messages, the
 * messaging context, and the callback center. It resolves callbacks through the center and reaches
 * storage through the context. The store chain runs from the context to its messaging store and
 * then to that store's Store.
 */
package galnofen.android.messaging.impl;

import galnofen.android.Callback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;

public class BaseMessagingHandler<RC extends Callback, SC extends Callback> {

	/**
	 * The find commands use this table for their queries and to qualify the message id column.
	 */
	public final static String MESSAGE_TABLE="MessagingData";
	protected final Logger LOGGER=new Logger(BaseMessagingHandler.class); 
	
	private final MessagingContext messagingContext;
	private final Class<RC> receiveCallbackClass;
	private final Class<SC> sendCallbackClass;
	private final CallbackCenter callbackCenter;
	
	public BaseMessagingHandler(Class<RC> receiveCallbackClass, Class<SC> sendCallbackClass, MessagingContext messagingContext, CallbackCenter callbackCenter) {
		this.messagingContext = messagingContext;
		this.receiveCallbackClass = receiveCallbackClass;
		this.sendCallbackClass = sendCallbackClass;
		this.callbackCenter = callbackCenter;
	}

	public Class<RC> getReceiveCallbackClass(){
		return receiveCallbackClass;
	}
	
	public Class<SC> getSendCallbackClass(){
		return sendCallbackClass;
	}
	
	public SC getSendCallback(SC callback){
		// Resolves through the callback center, keyed by the send callback class. The receive
		// variant below does the same with the receive class.
		return callbackCenter.getCallback(sendCallbackClass, callback, true);
	}
	
	public RC getReceiveCallback(RC callback){
		return callbackCenter.getCallback(receiveCallbackClass, callback, true);
	}
	
	public MessagingContext getMessagingContext(){
		return this.messagingContext;
	}
	
	public MessagingStore getMessagingStore(){
		return messagingContext.getMessagingStore();
	}
	
	public Store getStore(){
		// Each call walks the chain again instead of caching the result.
		return getMessagingStore().getStore();
	}
}
