/*
 * Pairs one frame's bytes with the key that a sender looks up in its endpoint map to find where
 * the frame goes.
 */
package org.quaroro.rtp;

/**
 * One frame to send, and the key of the endpoint it goes to.
 */
public class EndpointData {
	private final String key;
	private final byte[] data;

	public EndpointData(String key, byte[] data) {
		this.key = key;
		this.data = data;
	}

	public String getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}
}
