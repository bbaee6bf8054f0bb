/*
 * An installation address usable as a message source; the one-argument constructor passes a null
 * App, cast to pick the App-taking base constructor.
 */
package galnofen.android.messaging;

import galnofen.android.App;
import galnofen.android.messaging.impl.InstallationAddress;

public class InstallationSource extends InstallationAddress<InstallationSource> implements
		SourceAddress {

	protected InstallationSource(String installationId) {
		super(installationId, (App) null);
	}

	protected InstallationSource(String installId, App app) {
		super(installId, app);
	}

}
