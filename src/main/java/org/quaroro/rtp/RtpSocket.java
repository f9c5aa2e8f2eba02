/*
 * Wraps one DatagramSocket. send addresses each packet to whatever remote address and port were
 * set last, and receive fills an RtpPacket and a ReceiverDatabean that the caller supplies. close
 * is the way to release a thread blocked in receive.
 */
package org.quaroro.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A UDP socket with the remote address and port that sends go to.
 */
public class RtpSocket {
	private final DatagramSocket socket;
	private InetAddress remoteAddress;
	private int remotePort;

	public RtpSocket(DatagramSocket socket) {
		this.socket = socket;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void send(RtpPacket packet) throws IOException {
		// Sends only the first getLength bytes of the array.
		socket.send(new DatagramPacket(packet.getPacket(), packet.getLength(), remoteAddress, remotePort));
	}

	/**
	 * Blocks for one datagram, read into the packet's own array.
	 */
	public void receive(RtpPacket packet, ReceiverDatabean sender) throws IOException {
		// The whole array is offered to the datagram, so a longer datagram is cut to the array's
		// size.
		DatagramPacket datagram = new DatagramPacket(packet.getPacket(), packet.getPacket().length);
		socket.receive(datagram);
		// The length becomes the number of bytes actually received, so header readers and
		// beginsKeyFrame ignore stale bytes beyond it.
		packet.setLength(datagram.getLength());
		sender.setIpaddress(datagram.getAddress().getHostAddress());
		sender.setPort(datagram.getPort());
	}

	public void close() {
		socket.close();
	}
}
