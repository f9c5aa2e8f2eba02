/*
 * Describes one destination of a stream. The address, port and SSRC are fixed, and the sequence
 * number is the only mutable part, read and advanced through getSeqno and setSeqno.
 */
package org.quaroro.rtp;

/**
 * Where a stream goes, its SSRC and the next sequence number to send.
 */
public class RemoteEndpoint {
	private final String ipaddress;
	private final int port;
	private final long ssrc;
	/**
	 * Starts at 0, so the first packet to a new endpoint carries sequence number 0, as
	 * DataSenderTest expects.
	 */
	private int seqno = 0;

	public RemoteEndpoint(String ipaddress, int port, long ssrc) {
		this.ipaddress = ipaddress;
		this.port = port;
		this.ssrc = ssrc;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public int getPort() {
		return port;
	}

	public long getSsrc() {
		return ssrc;
	}

	public int getSeqno() {
		return seqno;
	}

	public void setSeqno(int seqno) {
		this.seqno = seqno;
	}
}
