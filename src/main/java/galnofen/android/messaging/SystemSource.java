package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.BaseAddress;

/**
 * Defines SystemSource, the server as the SourceAddress of a Message.
 */
public class SystemSource extends BaseAddress<SystemSource> implements SourceAddress {

	private final String systemId;

	protected SystemSource(String systemId) {
		this(systemId, null, null);
	}

	protected SystemSource(String systemId, String installId, App app) {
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
