/*
 * Checks that PacketStoreReceiveMap reports "1" before any put, then the key put last rather than
 * the largest, while keeping every entry.
 */
package org.quaroro.rtp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketStoreReceiveMapTest {

	@Test
	public void remembersTheLastKeyPut() {
		PacketStoreReceiveMap map = new PacketStoreReceiveMap();
		assertEquals("1", map.getLastValue());
		map.put("7", new RtpPacket(new byte[12], 12));
		map.put("3", new RtpPacket(new byte[12], 12));
		assertEquals("3", map.getLastValue());
		assertEquals(2, map.size());
	}
}
