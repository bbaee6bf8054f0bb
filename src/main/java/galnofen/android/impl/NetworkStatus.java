/*
 * Snapshot of the device's active network, refreshed by update, which asks ConnectivityManager for
 * the active NetworkInfo and derives a Wi-Fi flag and a mobile flag from its type. isOnline reads
 * the stored NetworkInfo directly, while the two flags are set only for Wi-Fi and mobile types.
 * toJson turns the flags plus TelephonyManager data into a small JSON description.
 */
package galnofen.android.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatus {

	private NetworkInfo networkInfo;
	private boolean isWanAvailable = false;
	private boolean isWifiAvailable = false;	
	private Context context;
	private NetworkInfo.State state;
	
	public NetworkStatus(Context context) {
		this.context = context;
		// Runs update once so the getters hold values right after construction.
		update();
	}
	
	public void update() {
		ConnectivityManager connectivityManager =
	            (ConnectivityManager) context.getSystemService(
	                    Context.CONNECTIVITY_SERVICE);	
	    networkInfo = connectivityManager.getActiveNetworkInfo();		 

	    // With no active network, or one that is not connected, both flags are cleared. A
	    // connected network of any type other than Wi-Fi or mobile leaves both flags as the
	    // previous update left them.
	    if(networkInfo != null) {
	    	if(networkInfo.isConnected()) {
				if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					isWifiAvailable = true;
					isWanAvailable = false;
				}
				if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					isWifiAvailable = false;
					isWanAvailable = true;
				}
			} else {
				isWifiAvailable = false;			
				isWanAvailable = false;
			}
	    } else {
			isWifiAvailable = false;			
			isWanAvailable = false;
		}	
	}
	
	/**
	 * Returns true for any connected type, so it can be true while both flags are false, for
	 * example when the first update sees a connection that is neither Wi-Fi nor mobile.
	 */
	public boolean isOnline() {
		return networkInfo != null ? networkInfo.isConnected() : false;
	}
	
	public boolean isWanAvailable() {
		return isWanAvailable;
	}
	
	public boolean isWifiAvailable() {
		return isWifiAvailable;
	}
	
	public JSONObject toJson() {
        JSONObject network = new JSONObject();
        try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			if( isWifiAvailable()) {
				network.put("type","wifi");
			}
			if(isWanAvailable()) {
				int networkType = telephonyManager.getNetworkType();
				network.put("telephonyType", networkType);
				// UMTS, HSDPA, CDMA and EVDO revisions 0 and A give mobile.3g; LTE gives
				// mobile.4g; EDGE and GPRS give mobile.2g; anything else gives plain mobile. The
				// raw number is kept under telephonyType in every case.
				if(networkType == TelephonyManager.NETWORK_TYPE_UMTS
						|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
	            ) {
	                 network.put("type","mobile.3g");   
	            }
				else if(networkType == TelephonyManager.NETWORK_TYPE_LTE) {
	                 network.put("type","mobile.4g");   
	            }
	            else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
	                 network.put("type","mobile.2g");       
	            }
	            else if(networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
	                 network.put("type","mobile.2g");       
	            }
	            else {
	            	 network.put("type","mobile");
	            }
			}
		        
			// The carrier is added whenever the operator name is non-empty, even on Wi-Fi. When
			// neither flag is set, the JSON has no type key.
			String carrierName = telephonyManager.getNetworkOperatorName();
			if (carrierName != null && !carrierName.equals(""))
			{
		        network.put("carrier", carrierName);		    	
			}
		        
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return network;
	}
}
