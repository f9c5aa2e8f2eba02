/*
 * Checks WifiEngine under Robolectric. The local address is read from the shadow WifiManager's
 * connection info and must come back as dotted text, and the public address is asked for over UDP.
 * askAnswering runs a one-shot loopback server thread that answers the first query with twelve
 * bytes and then the given text.
 */
package org.zennora;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiEngineTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void formatsTheWifiAddress() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The address set here must come back in dotted form.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("192.168.1.20", new WifiEngine(app).getLocalInetaddress());
	}

	/**
	 * Asks a socket of this test that answers like the server; with -Dpublic.address.port=PORT,
	 * asks stubs/PublicAddressServer on that port instead.
	 */
	@Test
	public void asksThePublicAddress() throws Exception {
		String port = System.getProperty("public.address.port");
		// With the property set, the test expects the server on that port to report the loopback
		// address.
		if (port != null) {
			assertEquals("127.0.0.1", new WifiEngine(app).getPublicInetaddress("127.0.0.1", Integer.parseInt(port)));
			return;
		}
		// An answer of the form address:port must give back only the address part.
		assertEquals("203.0.113.7", askAnswering("203.0.113.7:5000"));
		// An answer without a colon must give null.
		assertNull(askAnswering("no colon"));
	}

	private String askAnswering(String answer) throws Exception {
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread reply = new Thread(() -> {
				try {
					DatagramPacket query = new DatagramPacket(new byte[100], 100);
					server.receive(query);
					// Twelve leading bytes are left zero and the answer text follows them, the
					// layout getPublicInetaddress is expected to read.
					byte[] data = new byte[12 + answer.length()];
					System.arraycopy(answer.getBytes(), 0, data, 12, answer.length());
					// Replies to the query's own source address, so no reply port has to be agreed
					// in advance.
					server.send(new DatagramPacket(data, data.length, query.getSocketAddress()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			reply.start();
			String address = new WifiEngine(app).getPublicInetaddress("127.0.0.1", server.getLocalPort());
			// Joining waits for the reply thread before try-with-resources closes the server
			// socket.
			reply.join();
			return address;
		}
	}
}
