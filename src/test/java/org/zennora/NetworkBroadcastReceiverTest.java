/*
 * Checks under Robolectric that NetworkBroadcastReceiver passes wifi broadcasts on to its network
 * listener with the wifi NetworkInfo that ConnectivityManager reports, and passes on nothing for
 * other actions.
 */
package org.zennora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkBroadcastReceiverTest {

	@Test
	public void passesWifiBroadcastsOnWithTheWifiNetworkInfo() {
		Application app = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The shadow ConnectivityManager is made to report a connected wifi network, which is the
		// object the listener must receive.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		List<NetworkInfo> heard = new ArrayList<>();
		NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver();
		// Called before any listener is set: it must not fail and must add nothing to heard.
		receiver.onReceive(app, new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		receiver.setNetworkListener(heard::add);
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Screen-on passes the filter too, so its absence from heard shows that the receiver
		// itself filters by action.
		filter.addAction(Intent.ACTION_SCREEN_ON);
		app.registerReceiver(receiver, filter);

		app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Broadcasts are delivered on the main looper, so the test runs it until idle before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();

		// Two calls, one for the wifi state broadcast and one for the network state broadcast,
		// both with the same NetworkInfo instance.
		assertEquals(2, heard.size());
		assertSame(wifi, heard.get(0));
		assertSame(wifi, heard.get(1));
	}
}
