/*
 * Concurrent map of received RTP packets by string key that remembers the key of the most recent
 * put, "1" before any.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class PacketStoreReceiveMap extends ConcurrentHashMap<String, RtpPacket> {

	String lastKey = "1";

	@Override
	public RtpPacket put(String key, RtpPacket value) {
		super.put(key, value);
		lastKey = key;
		return value;

	}

	public String getLastValue() {
		return lastKey;
	}
}
