/*
 * Holds the per-SSRC bookkeeping of a reassembler: lastFrameSeqNo is the sequence number of the
 * last marker packet, and the map keys each FrameInfo by RTP timestamp. The map is null until
 * setVideoFrameCollection is called.
 */
package org.quaroro.rtp;

import java.util.HashMap;

/**
 * State for one SSRC: the sequence number of its last marker packet and its pending frames by
 * timestamp.
 */
public class StreamInfo {
	private int lastFrameSeqNo;
	private HashMap<Long, FrameInfo> videoFrameCollection;

	public int getLastFrameSeqNo() {
		return lastFrameSeqNo;
	}

	public void setLastFrameSeqNo(int lastFrameSeqNo) {
		this.lastFrameSeqNo = lastFrameSeqNo;
	}

	public HashMap<Long, FrameInfo> getVideoFrameCollection() {
		return videoFrameCollection;
	}

	public void setVideoFrameCollection(HashMap<Long, FrameInfo> videoFrameCollection) {
		this.videoFrameCollection = videoFrameCollection;
	}
}
