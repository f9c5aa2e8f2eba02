/*
 * Runs the receive side of a call on its own thread and also offers a send path. run() reads each
 * datagram into a fresh RtpPacket, passes resend requests straight to the reassembler's listener,
 * and stores media packets by sequence number in a StoreQueue. The first media packet starts a
 * RetransmissionThread, which reads that StoreQueue and the volatile fields below from another
 * thread. Callers set the remote address and port before send, start the thread to receive, and
 * end both sides with stopRTPEngine.
 */
package org.quaroro.rtp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One UDP socket for a call: sends packets to the remote address and port set last and, once
 * started, receives a stream into its StoreQueue, which a RetransmissionThread feeds in order to
 * its FrameReassembling.
 */
public class RtpEngine extends Thread {
	/** Payload type of a resend request, as RetransmissionThread makes them. */
	static final int RESEND_REQUEST = 11;
	private final RtpSocket rtpSocket;
	private final FrameReassembling packetsReassembling = new FrameReassembling();
	private final StoreQueue storeQueue = new StoreQueue();
	/**
	 * run creates this on the first media packet, and stopRTPEngine reads it from another thread,
	 * hence volatile.
	 */
	private volatile RetransmissionThread retransmissionThread = null;
	private volatile boolean running = true;
	/**
	 * The highest sequence number seen so far, compared as a plain int; it is 0 before any packet
	 * arrives.
	 */
	private volatile int lastSequenceNumber = 0;
	/**
	 * The sequence number of the latest packet that beginsKeyFrame accepted.
	 */
	private volatile int lastKeyFrame = 0;
	/**
	 * The SSRC of the last media packet received; myVideoSsrc below is the SSRC of the last packet
	 * sent.
	 */
	private volatile long buddyVideoSsrc = 0;
	private volatile long myVideoSsrc = 0;

	/**
	 * Binds a UDP socket on the port; 0 takes any free port.
	 */
	public RtpEngine(int port) throws SocketException {
		rtpSocket = new RtpSocket(new DatagramSocket(port));
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		rtpSocket.setRemoteAddress(remoteAddress);
	}

	public void setRemotePort(int remotePort) {
		rtpSocket.setRemotePort(remotePort);
	}

	public void send(RtpPacket packet) throws IOException {
		rtpSocket.send(packet);
		// Recorded only after the send returns, so a send that throws leaves the previous SSRC in
		// place.
		myVideoSsrc = packet.getSsrc();
	}

	public RtpSocket getRtpSocket() {
		return rtpSocket;
	}

	public FrameReassembling getPacketsReassembling() {
		return packetsReassembling;
	}

	public int getLastSequenceNumber() {
		return lastSequenceNumber;
	}

	public int getLastKeyFrame() {
		return lastKeyFrame;
	}

	public long getBuddyVideoSsrc() {
		return buddyVideoSsrc;
	}

	public long getMyVideoSsrc() {
		return myVideoSsrc;
	}

	/**
	 * Receives until stopRTPEngine(): resend requests go to the listener, media packets to the
	 * store; the first media packet starts the RetransmissionThread.
	 */
	public void run() {
		while (running) {
			try {
				// The 12-byte header and the largest payload the senders make.
				RtpPacket packet = new RtpPacket(new byte[12 + 1024], 12 + 1024);
				// A new bean for each datagram, so each resend request is reported with its own
				// sender's address.
				ReceiverDatabean sender = new ReceiverDatabean();
				rtpSocket.receive(packet, sender);
				int sequenceNumber = packet.getSequenceNumber();
				if (packet.getPayloadType() == RESEND_REQUEST) {
					MediaFrameListener listener = packetsReassembling.getMediaFrameListener();
					if (listener != null) {
						listener.notifyPacketRequestMessage(packet.getSsrc(), sequenceNumber, sender.getIpaddress());
					}
					// Resend requests are never stored, so they don't reach the StoreQueue or
					// change the last sequence number.
					continue;
				}
				buddyVideoSsrc = packet.getSsrc();
				// A duplicate sequence number replaces the packet stored before it.
				storeQueue.put(sequenceNumber, packet);
				if (sequenceNumber > lastSequenceNumber) {
					lastSequenceNumber = sequenceNumber;
				}
				if (beginsKeyFrame(packet)) {
					lastKeyFrame = sequenceNumber;
				}
				if (retransmissionThread == null) {
					// Handed the sequence number of the first media packet, for example 7 for a
					// stream first heard at 7.
					retransmissionThread = new RetransmissionThread(this, storeQueue, sequenceNumber);
					retransmissionThread.start();
				}
			} catch (IOException e) {
				// stopRTPEngine closes the socket, which makes the blocked receive throw; the
				// running flag keeps that expected exception from being printed.
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Whether the payload begins with an H.264 start code and an IDR slice or a sequence parameter
	 * set, as Media.EncodeH264's key frames do.
	 */
	private static boolean beginsKeyFrame(RtpPacket packet) {
		byte[] data = packet.getPacket();
		// Accepts a 3-byte start code 00 00 01 at offsets 12 to 14, with the NAL header at 15, or
		// a 4-byte 00 00 00 01, with the NAL header at 16; anything else gives -1. For example, a
		// payload of 00 00 00 01 65 gives nal 16, and 0x65 & 0x1f is 5.
		int nal = data[12] != 0 || data[13] != 0 ? -1 : data[14] == 1 ? 15 : data[14] == 0 && data[15] == 1 ? 16 : -1;
		// A NAL header past the received length counts as type 0, so a payload that is only a
		// start code is not a key frame.
		int type = nal < 0 || nal >= packet.getLength() ? 0 : data[nal] & 0x1f;
		return type == 5 || type == 7;
	}

	public void stopRTPEngine() {
		// Cleared before the close, so run sees it when the closed socket makes receive fail.
		running = false;
		rtpSocket.close();
		if (retransmissionThread != null) {
			retransmissionThread.stopThread();
		}
	}
}
