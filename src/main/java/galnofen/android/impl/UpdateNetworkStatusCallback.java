/*
 * Callback contract through which a listener receives a NetworkStatus snapshot.
 */
package galnofen.android.impl;

import galnofen.android.Callback;

public interface UpdateNetworkStatusCallback extends Callback {

	public void onUpdateNetworkStatus(NetworkStatus networkStatus);
	
}
