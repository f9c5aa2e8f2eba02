/*
 * Runs a real RtpEngine on a free port against a plain loopback socket that plays the buddy, whose
 * address and port are the engine's remote. The listener turns each frame, null frame and resend
 * request into a string in heard. Each test reads these events in order with next, which gives
 * null after five seconds. The tests cover resend requests for gaps, delivery once a missing
 * packet arrives, skipping to a key frame, and passing on a request received from the buddy.
 */
package org.quaroro.rtp;

import static org.junit.Assert.*;
import static org.quaroro.rtp.FrameReassemblingTest.packet;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtpEngineTest {
	private static final long BUDDY = 555, ME = 42;
	private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private DatagramSocket buddy;
	private RtpEngine engine;
	private int port;

	@Before
	public void setUp() throws Exception {
		buddy = new DatagramSocket(0, loopback);
		buddy.setSoTimeout(5000);
		// Learns a free port and releases it, so the engine can bind the same number.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		engine = new RtpEngine(port);
		engine.setRemoteAddress(loopback);
		engine.setRemotePort(buddy.getLocalPort());
		engine.getPacketsReassembling().setMediaFrameListener(new MediaFrameListener() {
			public void notifyMediaFrame(byte[] frame, long ssrc) {
				heard.add(frame == null ? "null" : new String(frame));
			}

			public void notifyError(String message) {
			}

			public void notifyPacketRequestMessage(long ssrc, int seq, String host) {
				heard.add("resend " + ssrc + " " + seq + " " + host);
			}
		});
		engine.start();
	}

	@After
	public void tearDown() {
		engine.stopRTPEngine();
		buddy.close();
	}

	private void fromBuddy(RtpPacket packet) throws Exception {
		buddy.send(new DatagramPacket(packet.getPacket(), packet.getLength(), loopback, port));
	}

	private String next() throws InterruptedException {
		return heard.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void asksForAMissingPacketAndDeliversOnceItComes() throws Exception {
		// Sending first gives the engine its own SSRC, which resend requests carry; the buddy then
		// receives that packet, so the next datagram it reads is the request.
		engine.send(packet(ME, 0, 1, true, "mine"));
		DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
		buddy.receive(datagram);

		fromBuddy(packet(BUDDY, 7, 100, true, "a"));
		assertEquals("a", next());
		// Skipping 8 leaves a gap, so the engine asks the buddy for it.
		fromBuddy(packet(BUDDY, 9, 200, true, "c"));
		buddy.receive(datagram);
		RtpPacket request = new RtpPacket(datagram.getData(), datagram.getLength());
		// Payload type 11 is RtpEngine.RESEND_REQUEST; the request carries the missing number and
		// the engine's own SSRC.
		assertEquals(11, request.getPayloadType());
		assertEquals(8, request.getSequenceNumber());
		assertEquals(ME, request.getSsrc());

		// Once 8 arrives, 8 and then the held 9 are delivered in order.
		fromBuddy(packet(BUDDY, 8, 150, true, "b"));
		assertEquals("b", next());
		assertEquals("c", next());
	}

	@Test
	public void skipsToAKeyFrameWhenTheMissingPacketNeverComes() throws Exception {
		fromBuddy(packet(BUDDY, 0, 100, true, "a"));
		assertEquals("a", next());
		fromBuddy(packet(BUDDY, 2, 200, true, "c"));
		// 0x65 after a 4-byte start code is NAL type 5, an IDR slice, so beginsKeyFrame marks
		// sequence number 3 as a key frame.
		fromBuddy(packet(BUDDY, 3, 300, true, "\0\0\0\1\u0065idr"));
		// Because 1 is never sent, the listener gets a null frame before the key frame itself.
		assertEquals("null", next());
		assertEquals("\0\0\0\1\u0065idr", next());
	}

	@Test
	public void asksForEachMissingPacketOfAGap() throws Exception {
		fromBuddy(packet(BUDDY, 7, 100, true, "a"));
		assertEquals("a", next());
		// Requests may repeat or come in any order, so the loop only requires that 9 is asked for
		// at some point.
		fromBuddy(packet(BUDDY, 10, 400, true, "d"));
		DatagramPacket datagram = new DatagramPacket(new byte[100], 100);
		int asked;
		do {
			buddy.receive(datagram);
			asked = new RtpPacket(datagram.getData(), datagram.getLength()).getSequenceNumber();
		} while (asked != 9); // times out when only 8 is asked for
	}

	@Test
	public void waitsForAResendBeforeSkippingToAKeyFrame() throws Exception {
		fromBuddy(packet(BUDDY, 0, 100, true, "a"));
		assertEquals("a", next());
		fromBuddy(packet(BUDDY, 2, 300, true, "\0\0\0\1\u0065idr"));
		// Receives the resend request for 1 before answering it.
		buddy.receive(new DatagramPacket(new byte[100], 100));
		Thread.sleep(50); // the way back
		fromBuddy(packet(BUDDY, 1, 200, true, "b"));
		// The late packet is delivered first, and the key frame follows it instead of being
		// skipped to.
		assertEquals("b", next());
		assertEquals("\0\0\0\1\u0065idr", next());
	}

	@Test
	public void passesOnAResendRequest() throws Exception {
		// An empty payload: the request is the 12-byte header alone.
		RtpPacket request = packet(BUDDY, 33, 0, false, "");
		// Type 11 makes the engine report the SSRC, the sequence number and the sender's address
		// instead of storing the packet.
		request.setPayloadType(11);
		fromBuddy(request);
		assertEquals("resend 555 33 127.0.0.1", next());
	}
}
