/*
 * Drives DataSender and DataSenderRelay end to end against a plain loopback UDP socket. Frames are
 * queued as EndpointData, and expectFrame receives each datagram, parses it as an RtpPacket and
 * checks its length, SSRC, sequence number, marker, shared timestamp and payload bytes in order. A
 * 2500-byte frame must arrive as packets of 1036, 1036 and 464 bytes: payloads of 1024, 1024 and
 * 452 behind 12-byte headers. An unknown key sends nothing, and a send through a stopped engine
 * must reach the listener's notifyError.
 */
package org.quaroro.rtp;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSenderTest {
	private static final long SSRC = 0xCAFEBABEL;
	private DatagramSocket receiver;
	private final Queue queue = new Queue();
	private final HashMap<String, RemoteEndpoint> endpoints = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Each receive gives up after 3 seconds, so a missing packet fails the test instead of
		// hanging it.
		receiver.setSoTimeout(3000);
		endpoints.put("buddy", new RemoteEndpoint("127.0.0.1", receiver.getLocalPort(), SSRC));
	}

	@After
	public void tearDown() {
		receiver.close();
	}

	@Test
	public void sendsFramesWholeOrInChunks() throws Exception {
		RtpEngine engine = new RtpEngine(0);
		DataSender sender = new DataSender(queue);
		sender.setEndpointMap(endpoints);
		sender.setRtpEngine(engine);
		sender.start();
		// No endpoint is keyed "nobody", so this frame must produce no packet at all.
		queue.put(new EndpointData("nobody", frame(300)));
		queue.put(new EndpointData("buddy", frame(300)));
		queue.put(new EndpointData("buddy", frame(2500)));

		// 300 bytes fit in one packet: 12 + 300 = 312 bytes, with sequence number 0.
		expectFrame(0, frame(300), 312);
		// Sequence numbers continue at 1 for the same endpoint, and 2500 = 1024 + 1024 + 452.
		expectFrame(1, frame(2500), 1036, 1036, 464);
		// A short timeout: any further datagram within 300 ms means something extra was sent.
		receiver.setSoTimeout(300);
		try {
			receiver.receive(new DatagramPacket(new byte[2000], 2000));
			fail("a packet more than the known key's frames");
		} catch (SocketTimeoutException expected) {
		}
		sender.stopDataSender();
		engine.stopRTPEngine();
	}

	@Test
	public void relaySendsTheSameWay() throws Exception {
		RtpEngineRelay engine = new RtpEngineRelay(0);
		DataSenderRelay sender = new DataSenderRelay(queue);
		sender.setEndpointMap(endpoints);
		sender.setRtpEngineRelay(engine);
		sender.start();
		queue.put(new EndpointData("buddy", frame(2500)));

		expectFrame(0, frame(2500), 1036, 1036, 464);
		sender.stopDataSender();
		engine.stopRTPEngine();
	}

	@Test
	public void failedSendReachesListener() throws Exception {
		RtpEngine engine = new RtpEngine(0);
		// Stopping the engine before the sender starts closes its socket, so the first send
		// throws.
		engine.stopRTPEngine();
		CountDownLatch error = new CountDownLatch(1);
		DataSender sender = new DataSender(queue);
		sender.setEndpointMap(endpoints);
		sender.setRtpEngine(engine);
		sender.setFrameListener(new MediaFrameListener() {
			public void notifyMediaFrame(byte[] frame, long ssrc) {
			}

			public void notifyError(String message) {
				error.countDown();
			}

			public void notifyPacketRequestMessage(long ssrc, int seq, String host) {
			}
		});
		sender.start();
		queue.put(new EndpointData("buddy", frame(300)));
		assertTrue(error.await(3, TimeUnit.SECONDS));
	}

	static byte[] frame(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Content depends on both index and length, so a misplaced or reordered byte shows up
			// in the comparison.
			data[i] = (byte) (i * 7 + length);
		}
		return data;
	}

	/** Receives one frame's packets, starting at sequence number firstSeq, and checks each. */
	private void expectFrame(int firstSeq, byte[] data, int... lengths) throws Exception {
		// Null until the first packet arrives; every later packet of the frame must carry the same
		// timestamp.
		Long timestamp = null;
		int offset = 0;
		for (int i = 0; i < lengths.length; i++) {
			DatagramPacket datagram = new DatagramPacket(new byte[2000], 2000);
			receiver.receive(datagram);
			RtpPacket packet = new RtpPacket(datagram.getData(), datagram.getLength());
			assertEquals(lengths[i], packet.getLength());
			assertEquals(SSRC, packet.getSsrc());
			assertEquals(firstSeq + i, packet.getSequenceNumber());
			// Only the last packet of a frame has the marker bit set.
			assertEquals(i == lengths.length - 1, packet.hasMarker());
			if (timestamp != null) {
				assertEquals(timestamp.longValue(), packet.getTimestamp());
			}
			timestamp = packet.getTimestamp();
			// The payload starts after the 12-byte header, and offset keeps walking through the
			// frame across packets.
			for (int j = 12; j < packet.getLength(); j++) {
				assertEquals(data[offset++], packet.getPacket()[j]);
			}
		}
		// Every byte of the frame must have been seen, no more and no fewer.
		assertEquals(data.length, offset);
	}
}
