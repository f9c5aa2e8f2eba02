/*
 * Holds the state of one frame being reassembled: the queue of its received RTP packets and a
 * count of them, which FrameReassembling compares with the sequence span at the marker.
 */
package org.quaroro.rtp;

import java.util.HashMap;
import java.util.LinkedList;

public class FrameInfo {
	/**
	 * Raised once per added packet, the first included, by FrameReassembling.
	 */
	int packetCount = 0;
	private HashMap videoJitter = new HashMap();
	int latFrameSeqNo = 0;
	/**
	 * Null until setPckQueue is called.
	 */
	LinkedList<RtpPacket> pckQueue = null;

	public int getPacketCount() {
		return packetCount;
	}

	public void setPacketCount(int packetCount) {
		this.packetCount = packetCount;
	}

	public HashMap getVideoJitter() {
		return videoJitter;
	}

	public void setVideoJitter(HashMap videoJitter) {
		this.videoJitter = videoJitter;
	}

	public int getLatFrameSeqNo() {
		return latFrameSeqNo;
	}

	public void setLatFrameSeqNo(int latFrameSeqNo) {
		this.latFrameSeqNo = latFrameSeqNo;
	}

	public LinkedList<RtpPacket> getPckQueue() {
		return pckQueue;
	}

	public void setPckQueue(LinkedList<RtpPacket> pckQueue) {
		this.pckQueue = pckQueue;
	}

}
