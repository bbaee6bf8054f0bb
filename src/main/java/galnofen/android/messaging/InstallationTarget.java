/*
 * An installation address usable as both a message target and a sendable address; its public
 * constructors let callers build one directly, delegating with a null App.
 */
package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.InstallationAddress;

/**
 * Represents the target installation for sending a message
 */
public class InstallationTarget extends InstallationAddress<InstallationTarget> implements TargetAddress, SendableAddress {

	public InstallationTarget(String installationId) {
		this(installationId, null);
	}

	public InstallationTarget(String installId, App app) {
		super(installId, app);
	}

}
