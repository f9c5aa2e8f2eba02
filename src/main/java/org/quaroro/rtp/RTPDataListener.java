/*
 * Callback that receives one RTP packet with its payload length and a collection name.
 */
package org.quaroro.rtp;

public interface RTPDataListener {
	public void notifyRTPData(RtpPacket frame,int payloadLength,String collName);
	

}
