/*
 * Runs a whole video call over loopback. Five synthetic pictures are H.264-encoded by Media and
 * queued as EndpointData for the key "buddy". A DataSender sends them through one RtpEngine to a
 * second RtpEngine that listens on a free port. The second engine's reassembler hands each whole
 * frame to the listener, which decodes it and records the RGB size in a queue that the test polls.
 * Media must be initialized before encoding, and it is released with ExitFFmpeg only after the
 * sender and both engines are stopped.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.alvotec.video.Media;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaroro.rtp.DataSender;
import org.quaroro.rtp.EndpointData;
import org.quaroro.rtp.MediaFrameListener;
import org.quaroro.rtp.Queue;
import org.quaroro.rtp.RemoteEndpoint;
import org.quaroro.rtp.RtpEngine;
import org.robolectric.RobolectricTestRunner;

/**
 * A caller's part in a video call with itself on 127.0.0.1, under Robolectric (Android's host
 * here): pictures encoded to H.264 go out through a DataSender and come back through a receiving
 * RtpEngine, whose listener decodes them. Run: mvn -q test -Dtest=VideoCallExample
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallExample {
	private static final int WIDTH = 320, HEIGHT = 240, FRAMES = 5;

	@Test
	public void callsItself() throws Exception {
		Media media = new Media();
		// Initialization must succeed, returning 0, before EncodeH264 or DecodeH264 is used.
		assertEquals(0, media.InitializeFFmpeg(WIDTH, HEIGHT, 400000, 160, 120, 100000));
		int port;
		// Binds port 0 to learn a free port, then releases it so the receiving engine can bind the
		// same number.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}

		BlockingQueue<Integer> decoded = new LinkedBlockingQueue<>();
		RtpEngine receiver = new RtpEngine(port);
		receiver.getPacketsReassembling().setMediaFrameListener(new MediaFrameListener() {
			public void notifyMediaFrame(byte[] frame, long ssrc) {
				if (frame == null) {
					return; // the stream skipped ahead to a key frame
				}
				// The output buffer holds one RGB24 picture, three bytes per pixel.
				int size = media.DecodeH264(frame, new byte[WIDTH * HEIGHT * 3], frame.length);
				System.out.println("received " + frame.length + " bytes from SSRC " + ssrc + ", decoded to "
						+ size + " bytes of RGB");
				decoded.add(size);
			}

			public void notifyError(String errorMessage) {
			}

			public void notifyPacketRequestMessage(long ssrc, int sequenceNumber, String host) {
			}
		});
		receiver.start();

		Queue queue = new Queue();
		HashMap<String, RemoteEndpoint> endpoints = new HashMap<>();
		// The sender stamps this endpoint's SSRC, 1234, on every packet it makes for "buddy".
		endpoints.put("buddy", new RemoteEndpoint("127.0.0.1", port, 1234));
		// Port 0 lets this engine bind any free port; it is never started, because only its send
		// path is used.
		RtpEngine sending = new RtpEngine(0);
		DataSender sender = new DataSender(queue);
		sender.setEndpointMap(endpoints);
		sender.setRtpEngine(sending);
		sender.start();

		byte[] rgb = new byte[WIDTH * HEIGHT * 3], yuv = new byte[WIDTH * HEIGHT * 3 / 2];
		byte[] bitstream = new byte[100000], frameType = new byte[1];
		for (int frame = 0; frame < FRAMES; frame++) {
			for (int i = 0; i < rgb.length; i++) {
				// Each frame gets a horizontal gradient, shifted by 16 per frame and offset per
				// channel, so consecutive frames differ.
				rgb[i] = (byte) (i / 3 % WIDTH + frame * 16 + i % 3 * 60);
			}
			int length = media.EncodeH264(rgb, yuv, bitstream, frameType);
			System.out.println("sent frame " + frame + ": " + length + " bytes" + (frameType[0] == 1 ? ", key frame" : ""));
			// Copies only the encoded length, because the bitstream buffer is reused for the next
			// frame.
			queue.put(new EndpointData("buddy", Arrays.copyOf(bitstream, length)));
		}
		for (int frame = 0; frame < FRAMES; frame++) {
			// Waits up to five seconds per frame; null means that frame was never decoded.
			Integer size = decoded.poll(5, TimeUnit.SECONDS);
			assertNotNull("frame " + frame + " did not arrive", size);
			// Each decoded frame must fill the whole RGB24 picture.
			assertEquals(WIDTH * HEIGHT * 3, size.intValue());
		}

		sender.stopDataSender();
		sending.stopRTPEngine();
		receiver.stopRTPEngine();
		media.ExitFFmpeg();
	}
}
