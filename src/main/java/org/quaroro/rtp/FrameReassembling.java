/*
 * Rebuilds media frames from RTP packets, tracking each SSRC in a StreamInfo that maps timestamps
 * to FrameInfo entries. Packets queue under their timestamp until one carries the marker; the
 * frame then goes to the MediaFrameListener only if the packet count equals the sequence span
 * since the previous marker, and is dropped otherwise. Assembly strips a 12-byte header from each
 * packet and joins the payloads through a shared buffer, while clear discards a stream's pending
 * frames.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class FrameReassembling {

	private long timeSpan = 0;
	/**
	 * Collects payloads for one frame; replaced with a fresh stream after every assembly so frames
	 * never mix.
	 */
	private ByteArrayOutputStream arrayStream = null;
	private HashMap videoJitter = new HashMap();
	private MediaFrameListener mediaFrameListener = null;

	/**
	 * Set false when a frame is dropped for a gap; only the setter can make it true.
	 */
	private boolean frameComplete = false;
	private String videoCodec = null;

	public FrameReassembling() {
		arrayStream = new ByteArrayOutputStream();

	}

	public MediaFrameListener getMediaFrameListener() {
		return mediaFrameListener;
	}

	public String getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	public void setMediaFrameListener(MediaFrameListener mediaFrameListener) {
		this.mediaFrameListener = mediaFrameListener;
	}

	public void addPacket(RtpPacket packet) {
		Log.d("VDO", "addPacket(RtpPacket packet){ " + packet.getSsrc()
				+ "seq" + packet.getSequenceNumber());

		if (videoJitter.containsKey(packet.getSsrc())) {
			StreamInfo streamInfo = (StreamInfo) videoJitter.get(packet
					.getSsrc());
			HashMap<Long, FrameInfo> frameCollection = streamInfo
					.getVideoFrameCollection();
			FrameInfo frameInfo = null;
			LinkedList<RtpPacket> rtpPacketQueue = null;

			// Packets sharing a timestamp belong to one frame; a new timestamp opens a new
			// FrameInfo.
			if (frameCollection.containsKey(packet.getTimestamp())) {
				frameInfo = frameCollection.get(packet
						.getTimestamp());
				rtpPacketQueue = frameInfo.getPckQueue();
				rtpPacketQueue.add(packet);
			} else {

				frameInfo = new FrameInfo();
				rtpPacketQueue = new LinkedList<RtpPacket>();
				rtpPacketQueue.add(packet);
				frameInfo.setPacketCount(0);
				frameInfo.setPckQueue(rtpPacketQueue);
				frameCollection.put(packet.getTimestamp(), frameInfo);
			}

			frameInfo.setPacketCount(frameInfo.getPacketCount() + 1);

			Log.d("VDO", "addPacket(RtpPacket packet){ aaaaaaaaaaaa"
					+ packet.hasMarker());

			if (packet.hasMarker()) {
				// the frame is complete only if no sequence number is missing since the last frame
				if ((packet.getSequenceNumber() - streamInfo
						.getLastFrameSeqNo()) == frameInfo.getPacketCount()) 
				{
					byte[] data = getAssembledFrame(rtpPacketQueue);
					Log.d("VDO", "frame reassembled data is " + data);
					if (data != null) {
						Log.d("VDO",
								"frame reassembled " + packet.getSsrc());
						// Requires setMediaFrameListener beforehand; a null listener throws here.
						mediaFrameListener.notifyMediaFrame(data,
								packet.getSsrc());
					}
					rtpPacketQueue.clear();
					frameCollection.remove(packet.getTimestamp());
				} else {
					Log.d("PKTDRP", "Frame Skipped " + System.currentTimeMillis()
							+ "Last Received  SEQ " + packet.getSequenceNumber());
					frameComplete = false;
					rtpPacketQueue.clear();
					frameCollection.remove(packet.getTimestamp());
				}
				// Updated for delivered and dropped frames alike, so the next frame is checked
				// only against packets after this marker.
				streamInfo.setLastFrameSeqNo(packet.getSequenceNumber());
			}
		} else {
			HashMap<Long, FrameInfo> videoFrameCollection = new HashMap<Long, FrameInfo>();

			FrameInfo frameInfo = new FrameInfo();
			
			LinkedList<RtpPacket> pckQueue = new LinkedList<RtpPacket>();
			pckQueue.add(packet);
			frameInfo.setPacketCount(1);
			frameInfo.setPckQueue(pckQueue);
			videoFrameCollection.put(packet.getTimestamp(), frameInfo);
			StreamInfo videoStreamInfo = new StreamInfo();
			// One below the first packet so the first frame's span counts it: first packet 50 and
			// marker 52 with three packets gives 52 - 49 = 3.
			videoStreamInfo.setLastFrameSeqNo(packet.getSequenceNumber() - 1);
			videoStreamInfo.setVideoFrameCollection(videoFrameCollection);
			videoJitter.put(packet.getSsrc(), videoStreamInfo);
			/**
			 * mediaFrameListener will listen to the fame assembled this will
			 * return the ssrc and data as byte[]
			 */
			
			
			
			Log.d("add", "addPacket(RtpPacket packet){ bbbbbbbbbbbbbbbbb"
					+ packet.hasMarker());

			// A lone marked first packet is delivered without a gap check, and the SSRC's state is
			// then removed, so the next packet starts the stream afresh.
			if (packet.hasMarker()) {
				byte[] data = getAssembledFrame(pckQueue);
				
				Log.d("VDO", "Assemled pacet data"+data);
				if (data != null) {
					Log.d("add","frame " + packet.getSsrc());
					
					Log.d("VDO", "Media frame listener"+mediaFrameListener);
					
					mediaFrameListener.notifyMediaFrame(data,
							packet.getSsrc());
				}

				pckQueue.clear();
				videoFrameCollection.remove(packet.getTimestamp());
				videoStreamInfo.setLastFrameSeqNo(packet.getSequenceNumber());
				videoJitter.remove(packet.getSsrc());
    		}
		}
	}

	/**
	 * Drops all pending frames for the SSRC, then notifies the listener with null data and SSRC 0
	 * even when nothing was tracked.
	 */
	public void clear(long ssrc) {
		try {
			StreamInfo streamInfo = (StreamInfo) videoJitter.get(ssrc);
			if (streamInfo != null) {
				HashMap<Long, FrameInfo> frameCollection = streamInfo
						.getVideoFrameCollection();
				frameCollection.clear();
			}

			videoJitter.remove(ssrc);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mediaFrameListener.notifyMediaFrame(null, 0);
	}

	public boolean isFrameComplete() {
		return frameComplete;
	}

	public void setFrameComplete(boolean frameComplete) {
		this.frameComplete = frameComplete;
	}

	public byte[] getAssembledFrame() {
		byte[] frame = arrayStream.toByteArray();
		arrayStream = new ByteArrayOutputStream();
		return frame;
	}

	/**
	 * Joins payloads in queue order, which is arrival order rather than sequence order, skipping
	 * the first 12 bytes of each packet.
	 */
	public byte[] getAssembledFrame(LinkedList<RtpPacket> rtpPacketQueue) {
		Iterator<RtpPacket> itr = rtpPacketQueue.iterator();
		RtpPacket pckt;
		byte[] buffer;
		Log.i("VDO", "came to getAssembledFrame queue size"+rtpPacketQueue.size());

		while (itr.hasNext()) {
			try {
				pckt = itr.next();
				
				buffer = pckt.getPacket();
				
				// skip the 12-byte RTP header
				arrayStream.write(buffer, 12, (pckt.getLength() - 12));
				
			} catch (Exception e) {
				// A packet that fails to copy is left out and the remaining packets are still
				// joined.
				Log.e("VDO", "Exception in getassembled frame");
				
				e.printStackTrace();
			}
		}
				
		Log.i("VDO","Assempled packets succesfully 111");
		byte[] frame = arrayStream.toByteArray();
		arrayStream = new ByteArrayOutputStream();
		return frame;
	}
}
