package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.BaseAddress;

/**
 * Defines SystemTarget, the server as the TargetAddress of a Message.
 */
public class SystemTarget extends BaseAddress<SystemTarget> implements TargetAddress {

	private final String systemId;

	public SystemTarget(String systemId) {
		this(systemId, null, null);
	}

	public SystemTarget(String systemId, String installId, App app) {
		super(installId, app);
		this.systemId = systemId;
	}

	/**
	 * Get the System Id.
	 */
	public String getSystemId() {
		return systemId;
	}

	@Override
	public AddressType getType() {
		return AddressType.System;
	}
}
