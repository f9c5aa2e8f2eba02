/*
 * Feeds hand-built RtpPackets straight into a FrameReassembling and records what its listener is
 * given, frame and SSRC alike. packet writes an ASCII payload behind a 12-byte header and sets the
 * SSRC, sequence number, timestamp and marker through RtpPacket's setters.
 */
package org.quaroro.rtp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameReassemblingTest {
	private static final long SSRC = 77;
	final List<byte[]> frames = new ArrayList<>();
	final List<Long> sources = new ArrayList<>();
	private final FrameReassembling reassembling = new FrameReassembling();

	/** A listener that records each frame and its source. */
	class Recorder implements MediaFrameListener {
		public void notifyMediaFrame(byte[] frame, long ssrc) {
			frames.add(frame);
			sources.add(ssrc);
		}

		public void notifyError(String message) {
		}

		public void notifyPacketRequestMessage(long ssrc, int seq, String host) {
		}
	}

	static RtpPacket packet(long ssrc, int seq, long timestamp, boolean marker, String payload) {
		byte[] data = new byte[12 + payload.length()];
		System.arraycopy(payload.getBytes(), 0, data, 12, payload.length());
		RtpPacket packet = new RtpPacket(data, data.length);
		packet.setSsrc(ssrc);
		packet.setSequenceNumber(seq);
		packet.setTimestamp(timestamp);
		packet.setMarker(marker);
		return packet;
	}

	@Test
	public void joinsFramesAndDropsOneWithAGap() {
		reassembling.setMediaFrameListener(new Recorder());
		reassembling.addPacket(packet(SSRC, 10, 100, false, "ab"));
		reassembling.addPacket(packet(SSRC, 11, 100, false, "cd"));
		// Sequence numbers 10 to 12 share timestamp 100, and the marker on 12 ends the frame,
		// giving "abcde".
		reassembling.addPacket(packet(SSRC, 12, 100, true, "e"));
		reassembling.addPacket(packet(SSRC, 13, 200, true, "fg"));
		reassembling.addPacket(packet(SSRC, 14, 300, false, "lost"));
		// Sequence number 15 is missing, so the frame at timestamp 300 is dropped rather than
		// delivered with a gap.
		reassembling.addPacket(packet(SSRC, 16, 300, true, "xx"));
		// The largest 32-bit timestamp still works as a frame key, giving "hi".
		reassembling.addPacket(packet(SSRC, 17, 0xFFFFFFFFL, false, "h"));
		reassembling.addPacket(packet(SSRC, 18, 0xFFFFFFFFL, true, "i"));

		assertEquals(3, frames.size());
		assertEquals("abcde", new String(frames.get(0)));
		assertEquals("fg", new String(frames.get(1)));
		assertEquals("hi", new String(frames.get(2)));
		assertEquals(Long.valueOf(SSRC), sources.get(2));
	}

	@Test
	public void clearDropsPendingFramesAndTellsListener() {
		reassembling.setMediaFrameListener(new Recorder());
		reassembling.addPacket(packet(SSRC, 1, 100, false, "a"));
		// clear drops the unfinished frame at timestamp 100 and tells the listener with a null
		// frame and SSRC 0, as the asserts below show.
		reassembling.clear(SSRC);
		// After the clear, the jump from 1 to 5 is not treated as a gap, so "b" is delivered.
		reassembling.addPacket(packet(SSRC, 5, 200, true, "b"));

		assertEquals(2, frames.size());
		assertNull(frames.get(0));
		assertEquals(Long.valueOf(0), sources.get(0));
		assertEquals("b", new String(frames.get(1)));
	}
}
