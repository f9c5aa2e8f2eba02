/*
 * Finds the device's IPv4 addresses. The local one comes from the Wi-Fi connection info. The
 * public one comes from sending a text query inside an RTP packet to a given host and port, then
 * reading the reply after its 12-byte header. Each getPublicInetaddress call creates a new
 * RtpEngine in the shared field and stops it before returning.
 */
package org.zennora;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;

import org.quaroro.rtp.MediaFrameListener;
import org.quaroro.rtp.ReceiverDatabean;
import org.quaroro.rtp.RtpEngine;
import org.quaroro.rtp.RtpPacket;

public class WifiEngine implements MediaFrameListener {

	private Context context;
	private RtpEngine rtpEngine = null;

	public WifiEngine(Context context) {
		this.context = context;
	}

	public String getLocalInetaddress() {

		String localInetAddress = null;
		WifiManager wifiManger = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManger.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		Log.i("call123", ".............Local ip address from wifi" + ip);

		localInetAddress = String.format("%d.%d.%d.%d", (ip & 0xff),
				(ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));

		Log.i("call123", ".............Local ip address" + localInetAddress);
		return localInetAddress;

	}

	public String getPublicInetaddress(String ipaddress, int port) {

		String result = null;
		String publicInetAddres = null;

		try {

			// A fresh engine is made for every lookup. The finally block stops it whether the
			// exchange succeeds or throws.
			rtpEngine = new RtpEngine(0);
			System.out.println("##### Using ipadress :" + ipaddress
					+ " Port :" + port);

			byte[] payload = "what is my public ip".getBytes();

			RtpPacket rp = new RtpPacket(payload, payload.length);
			rtpEngine.setRemoteAddress(InetAddress.getByName(ipaddress));
			rtpEngine.setRemotePort(port);
			rtpEngine.send(rp);

			// The copy loop below reads the reply from this array, so it relies on receive filling
			// the packet's buffer.
			payload = new byte[1036];
			rp = new RtpPacket(payload, payload.length);
			ReceiverDatabean rdb = new ReceiverDatabean();
			rtpEngine.getRtpSocket().receive(rp, rdb);

			// skip the 12-byte RTP header
			byte[] msg = new byte[rp.getLength() - 12];

			for (int i = 0; i < msg.length; i++) {
				msg[i] = payload[i + 12];
			}

			result = new String(msg);
			System.out.println("Public IP Result :" + result);
			Log.i("call", "@@@@@@@@@@@@@@@@@+ public ip result" + result);
			if (result.contains(":")) {
				String[] res = result.split(":");
				publicInetAddres= res[0];
			}

		} catch (Exception e) {
			// Any failure, such as an unresolvable host or a socket error, makes the method return
			// null.
			publicInetAddres=null;
			e.printStackTrace();
		} finally {
			if (rtpEngine != null) {
				rtpEngine.stopRTPEngine();
			}
		}
		return publicInetAddres;
	}

	/**
	 * These MediaFrameListener callbacks do nothing here.
	 */
	@Override
	public void notifyPacketRequestMessage(long synchSource, int lastSequenceNo, String host) {

	}

	@Override
	public void notifyMediaFrame(byte[] byteBuffer, long synchSource) {

	}

	@Override
	public void notifyError(String error) {

	}
}
