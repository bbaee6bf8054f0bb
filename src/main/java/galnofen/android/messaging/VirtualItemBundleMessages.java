/*
 * Static entry points that build find and send commands for virtual item bundle messages. Each
 * command is bound to the shared GalnofenInternal instance.
 */
package galnofen.android.messaging;

import galnofen.android.impl.GalnofenInternal;
import galnofen.android.virtualitem.VirtualItemBundle;

public class VirtualItemBundleMessages {

	public static FindVirtualItemBundleMessagesCommand find() {
		return new FindVirtualItemBundleMessagesCommand(GalnofenInternal.getInstance());
	}

	public static SendVirtualItemBundleMessageCommand send(SendableAddress targetAddress, VirtualItemBundle virtualItemBundle) {
		// The target address and bundle go straight into the send command.
		return new SendVirtualItemBundleMessageCommand(GalnofenInternal.getInstance(), targetAddress, virtualItemBundle);
	}

}
