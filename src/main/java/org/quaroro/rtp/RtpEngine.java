package org.quaroro.rtp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One UDP socket for a call: sends packets to the remote address and port set last.
 */
public class RtpEngine extends Thread {
	private final RtpSocket rtpSocket;
	private final FrameReassembling packetsReassembling = new FrameReassembling();
	private volatile int lastSequenceNumber = 0;
	private volatile int lastKeyFrame = 0;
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
		myVideoSsrc = packet.getSscr();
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

	public void stopRTPEngine() {
		rtpSocket.close();
	}
}
