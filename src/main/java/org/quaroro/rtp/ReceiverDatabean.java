/*
 * RtpSocket.receive fills one of these for each datagram, so the receive loop can tell who sent
 * it, for example who asked for a resend.
 */
package org.quaroro.rtp;

/**
 * The sender's address and port of the last datagram received.
 */
public class ReceiverDatabean {
	private String ipaddress;
	private int port;

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
