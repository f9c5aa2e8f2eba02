/*
 * Passes Wi-Fi changes to a registered NetworkListener. For Wi-Fi state or network state
 * broadcasts it looks up the current Wi-Fi NetworkInfo from ConnectivityManager and hands it to
 * the listener.
 */
package org.zennora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
	public static boolean isRegistered = false;
	private NetworkListener networkListener = null;
	private NetworkInfo networkInfo;

	public NetworkBroadcastReceiver() {
	}

	public void setNetworkListener(NetworkListener networkListener) {
		this.networkListener = networkListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println("######## ACTION : " + action);
		// Any other action is ignored. Wi-Fi broadcasts are also dropped while no listener has
		// been set through setNetworkListener.
		if ( (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
				|| action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
				&& networkListener != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			System.out.println("@@@@@@123");
			// Stays null if the connectivity service is unavailable. In that case the listener is
			// still called, with null.
			NetworkInfo networkInfo = null;
			if (connectivityManager != null) {
				networkInfo = connectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			}
			networkListener.notifyNetworkStateChanged(networkInfo);
		}
	}

}
