/*
 * Callbacks from the RTP layer: reassembled frames with their SSRC, error messages, and packet
 * requests naming an SSRC, last sequence number and host.
 */
package org.quaroro.rtp;

public interface MediaFrameListener {
	public void notifyMediaFrame(byte[] byteBuffer, long synchSource);
	public void notifyError(String errorMessage);
	public void notifyPacketRequestMessage(long synchSource,int lastSequenceNo,String host);
}
