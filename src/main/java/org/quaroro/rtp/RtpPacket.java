/*
 * Reads and writes header fields directly in the wrapped array. Byte 1 holds the marker bit and
 * the 7-bit payload type, bytes 2–3 the sequence number, bytes 4–7 the timestamp and bytes 8–11
 * the SSRC, all through get and set.
 */
package org.quaroro.rtp;

/**
 * An RTP packet over a byte array that it does not copy: the first 12 bytes are the RFC 3550
 * header, read and written in place, big-endian.
 */
public class RtpPacket {
	private byte[] packet;
	/**
	 * The number of valid bytes, which can be less than the array's size, as after a receive into
	 * a larger buffer.
	 */
	private int length;

	public RtpPacket(byte[] packet, int length) {
		this.packet = packet;
		this.length = length;
	}

	public byte[] getPacket() {
		return packet;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean hasMarker() {
		return (packet[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		packet[1] = (byte) (marker ? packet[1] | 0x80 : packet[1] & 0x7f);
	}

	public int getPayloadType() {
		return packet[1] & 0x7f;
	}

	public void setPayloadType(int payloadType) {
		// Keeps the marker bit; a type above 127 is cut to its low 7 bits.
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7f));
	}

	public int getSequenceNumber() {
		return (int) get(2, 2);
	}

	public void setSequenceNumber(int sequenceNumber) {
		set(2, 2, sequenceNumber);
	}

	public long getTimestamp() {
		return get(4, 4);
	}

	public void setTimestamp(long timestamp) {
		set(4, 4, timestamp);
	}

	public long getSsrc() {
		return get(8, 4);
	}

	public void setSsrc(long ssrc) {
		set(8, 4, ssrc);
	}

	private long get(int offset, int count) {
		long value = 0;
		for (int i = offset; i < offset + count; i++) {
			// Masks each byte to 0..255 before shifting, so a sign-extended byte cannot set high
			// bits; for example, bytes FF FF give 65535, not -1.
			value = (value << 8) | (packet[i] & 0xff);
		}
		return value;
	}

	private void set(int offset, int count, long value) {
		// Writes from the last byte back, shifting right each time, so only the low count bytes of
		// value are stored; for example, sequence number 65536 is written as 0.
		for (int i = offset + count - 1; i >= offset; i--, value >>= 8) {
			packet[i] = (byte) value;
		}
	}
}
