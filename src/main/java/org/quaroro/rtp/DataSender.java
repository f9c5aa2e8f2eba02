/*
 * Runs a sending thread that takes queued endpoint data, finds the target endpoint by key, wraps
 * the bytes in RTP packets and sends them through a shared RtpEngine. Payloads under 1024 bytes go
 * as one marked packet; larger ones are cut into 1024-byte chunks that share one timestamp, with
 * the marker only on the last. Each packet uses and then advances the endpoint's sequence number,
 * so the endpoint map and engine must be set before the thread starts.
 */
package org.quaroro.rtp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

public class DataSender extends Thread {
	private Queue iDataQueue = null;
	private volatile boolean running = true;
	OutputStream ous = null;
	private RtpEngine rtpEngine = null;
	private HashMap<String, RemoteEndpoint> endpointMap = null;
	private MediaFrameListener frameListener;

	public HashMap<String, RemoteEndpoint> getEndpointMap() {
		return endpointMap;
	}

	public void setEndpointMap(HashMap<String, RemoteEndpoint> endpointMap) {
		this.endpointMap = endpointMap;
	}

	public DataSender(Queue aDataQueue) {
		iDataQueue = aDataQueue;
	}

	public DataSender() {

	}

	public void setFrameListener(MediaFrameListener frameListener) {
		this.frameListener = frameListener;
	}

	public void setRtpEngine(RtpEngine rtpengine) {
		this.rtpEngine = rtpengine;
	}

	public RtpEngine getRtpEngine() {
		return this.rtpEngine;
	}

	/**
	 * Payload bytes per packet. A 2500-byte payload becomes chunks of 1024, 1024 and 452; a
	 * payload of exactly 1024 is not under the limit, so it goes through fragmentandSend as one
	 * marked chunk.
	 */
	private static final int CHUNK_SIZE = 1024;

	public void run() {
		try {
			while (running) {
				if (iDataQueue != null) {
					EndpointData endpointData = iDataQueue.getMsg();
					if (endpointData.getData() != null) {

						/*
						 * data smaller than one chunk goes out as a single
						 * packet
						 */
						if (endpointData.getData().length < CHUNK_SIZE) {

							// Data whose key has no endpoint in the map is dropped without notice.
							RemoteEndpoint remoteEndpoint = endpointMap
									.get(endpointData.getKey());

							if (remoteEndpoint != null) {

								long timestamp = new Date().getTime();
								ByteArrayOutputStream dataArray = new ByteArrayOutputStream();
								// Reserves 12 zeroed bytes ahead of the payload as header room;
								// FrameReassembling skips the first 12 bytes of every packet it
								// joins.
								dataArray.write(new byte[12]);
								dataArray.write(endpointData.getData(), 0,
										endpointData.getData().length);
								byte[] rtpadata = dataArray.toByteArray();
								RtpPacket rtpp = new RtpPacket(rtpadata,
										rtpadata.length);
								rtpp.setSsrc(remoteEndpoint.getSsrc());
								rtpp.setTimestamp(timestamp);
								rtpp.setSequenceNumber(remoteEndpoint
										.getSeqno());

								rtpp.setMarker(true);

								// The engine holds one remote address and port, so it is re-aimed
								// at this endpoint before every send.
								rtpEngine.setRemoteAddress(InetAddress
										.getByName(remoteEndpoint
												.getIpaddress()));
								rtpEngine.setRemotePort(remoteEndpoint
										.getPort());
								rtpEngine.send(rtpp);

								remoteEndpoint.setSeqno(remoteEndpoint
										.getSeqno() + 1);
							}
							continue;
						}

						/*
						 * larger data is split into chunks
						 */
						RemoteEndpoint remoteEndpoint = endpointMap
								.get(endpointData.getKey());

						if (remoteEndpoint != null) {
							fragmentandSend(remoteEndpoint,
									endpointData.getData());
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception leaves the while loop, which ends the thread for good after the
			// message goes to the listener, if one is set.
			ex.printStackTrace();
			if (frameListener != null)
				frameListener.notifyError(ex.getMessage());
		}
	}

	public void stopDataSender() {
		running = false;
	}

	private void fragmentandSend(RemoteEndpoint remoteEndpoint,
			byte[] capturedbytes) {

		try {
			// One timestamp for all chunks of a payload, since the receiver groups packets into a
			// frame by timestamp.
			long timestamp = new Date().getTime();
			int i;
			int sendcount = capturedbytes.length;

			for (i = 0; i < capturedbytes.length; i += CHUNK_SIZE) {
				ByteArrayOutputStream outFrame = new ByteArrayOutputStream();
				int lastChunk = 0;

				if (sendcount > CHUNK_SIZE) {

					outFrame.write(new byte[12]);

					outFrame.write(capturedbytes, i, CHUNK_SIZE);

					sendcount -= CHUNK_SIZE;
				} else {

					outFrame.write(new byte[12]);

					outFrame.write(capturedbytes, i, sendcount);
					lastChunk = 1;
				}
				byte[] outArray = outFrame.toByteArray();
				RtpPacket videortppPacket = new RtpPacket(outArray, outArray.length);
				videortppPacket.setSsrc(remoteEndpoint.getSsrc());

				if (lastChunk == 1) {
					videortppPacket.setMarker(true);
				} else {
					videortppPacket.setMarker(false);
				}
				videortppPacket.setTimestamp(timestamp);
				videortppPacket.setSequenceNumber(remoteEndpoint.getSeqno());

				rtpEngine.setRemoteAddress(InetAddress.getByName(remoteEndpoint
						.getIpaddress()));
				rtpEngine.setRemotePort(remoteEndpoint.getPort());

				rtpEngine.send(videortppPacket);

				remoteEndpoint.setSeqno(remoteEndpoint.getSeqno() + 1);
				outFrame.close();

			}
		} catch (Exception e) {
			// A failure abandons the remaining chunks of this payload only; run keeps taking
			// further messages.
			e.printStackTrace();
		}
	}
}
