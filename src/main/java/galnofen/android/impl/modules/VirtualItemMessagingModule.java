/*
 * Wires virtual item bundles into messaging at boot. It loads the messaging and virtual item
 * modules, registers an acknowledgment handler and a bundle message handler with the message
 * manager, and adds an app credits API handler to the API registry.
 */
package galnofen.android.impl.modules;

import galnofen.android.impl.GenAppCreditsApiHandler;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.module.ModuleManager;
import galnofen.android.messaging.impl.MessageManager;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.handlers.VirtualItemBundleAcknowledgmentHandler;
import galnofen.android.messaging.impl.handlers.VirtualItemBundleMessageHandler;

public class VirtualItemMessagingModule extends BaseModule {

	@Override
	public void boot(GalnofenInternal galnofen) {
		super.boot(galnofen);

		ModuleManager moduleManager = this.services.getModuleManager();
		CallbackCenter callbackCenter = galnofen.getGalnofenServices().getCallbackCenter();

		// Both modules are loaded before being fetched, because their instances are used right
		// after and the bundle handler needs the virtual item module.
		moduleManager.loadModule(MessagingModule.class, galnofen);
		moduleManager.loadModule(VirtualItemModule.class, galnofen);
		MessagingModule messagingModule = this.services.getModuleManager().getModule(MessagingModule.class);
		VirtualItemModule virtualItemModule = this.services.getModuleManager().getModule(VirtualItemModule.class);

		MessageManager messageManager = messagingModule.getManager();
		MessagingContext messageContext = messageManager.getMessagingContext();
		// The acknowledgment handler is built first because the bundle message handler receives it
		// and both share the same messaging context.
		VirtualItemBundleAcknowledgmentHandler virtualItemBundleAcknowledgmentHandler = new VirtualItemBundleAcknowledgmentHandler(messageContext, callbackCenter);
		VirtualItemBundleMessageHandler virtualItemBundleMessageHandler = new VirtualItemBundleMessageHandler(callbackCenter, virtualItemModule, messagingModule.getManager().getMessagingContext(), virtualItemBundleAcknowledgmentHandler);

		messageManager.register(virtualItemBundleAcknowledgmentHandler);
		messageManager.register(virtualItemBundleMessageHandler);

		GenAppCreditsApiHandler genAppCreditsApiHandler = new GenAppCreditsApiHandler();
		this.services.getApiHandlerRegistry().registerApiHandler(genAppCreditsApiHandler);
	}
}
