/*
 * Runs a thread that feeds stored packets to FrameReassembling in sequence order and asks the
 * sender to resend missing ones. It waits on expectedSequenceNumber: when that packet is stored,
 * it and any consecutive successors are passed on; when it is absent but later packets exist, it
 * sends resend requests for the gap, and after two rounds jumps ahead to the last key frame if one
 * lies beyond the gap.
 */
package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

public class RetransmissionThread extends Thread {
	private ConcurrentHashMap<Integer, RtpPacket> packetStoreForReceive;
	private int expectedSequenceNumber;
	private volatile boolean running = true;
	private RtpEngine rtpEngine = null;
	private FrameReassembling packetsReassembling = null;
	private int lastSequenceNumber = 0;
	private int lastKeyFrame = 0;
	int count = 0;
	/** Milliseconds a request round leaves for the resent packets to arrive before the next. */
	private static final int REQUEST_WAIT = 200;
	private StoreQueue storeQueue = null;

	public RetransmissionThread(RtpEngine rtpEngine, StoreQueue storeQueue, int expectedSequenceNumber) {
		this.rtpEngine = rtpEngine;
		packetsReassembling = rtpEngine.getPacketsReassembling();
		this.storeQueue = storeQueue;
		this.expectedSequenceNumber = expectedSequenceNumber;
		
	}

	public int getExpectedSequenceNumber() {
		return expectedSequenceNumber;
	}

	public void run() {
		while (running) {
			try {
				// StoreQueue is keyed by sequence number; packets are removed once passed on.
				if (storeQueue.containsKey(expectedSequenceNumber)) {

					packetsReassembling.addPacket(storeQueue.remove(expectedSequenceNumber));
					expectedSequenceNumber++;
					// Progress resets the request rounds for the next gap.
					count = 0;
					while (storeQueue.containsKey(expectedSequenceNumber)) {
						packetsReassembling.addPacket(storeQueue.get(expectedSequenceNumber));
						storeQueue.remove(expectedSequenceNumber);
						expectedSequenceNumber++;
					}
				} else {
					lastSequenceNumber = rtpEngine.getLastSequenceNumber();
					// A gap exists only when the engine has seen a number beyond the one awaited.
					if (lastSequenceNumber > expectedSequenceNumber) {

						/**
						 * after two retransmission rounds, if a newer key frame
						 * is known, drop the pending frames, remove the stored
						 * packets before it and continue from the last key frame
						 */

						if (count == 2 && rtpEngine.getLastKeyFrame() > expectedSequenceNumber) {
							packetsReassembling.clear(rtpEngine.getBuddyVideoSsrc());
							// Discards stored packets before the key frame, e.g. 40 to 49 when
							// awaiting 40 with a key frame at 50.
							for (int i = expectedSequenceNumber; i < rtpEngine.getLastKeyFrame(); i++) {
								storeQueue.remove(i);
							}
							lastKeyFrame = rtpEngine.getLastKeyFrame();
							expectedSequenceNumber = lastKeyFrame;
						}

						/**
						 * This will send a retransmit request
						 */
						if (count < 2) {
							// A bare 12-byte header whose sequence number names the packet wanted.
							RtpPacket requestPacket = new RtpPacket(new byte[12], 12);
							requestPacket.setSsrc(rtpEngine.getMyVideoSsrc());
							requestPacket.setSequenceNumber(expectedSequenceNumber);
							/**
							 * payload type for the retransmission 11
							 */
							requestPacket.setPayloadType(RtpEngine.RESEND_REQUEST);
							for (int i = expectedSequenceNumber; i < lastSequenceNumber; i++) {
								int x = 0;
								// Each missing number, from the expected one up to but not
								// including the last seen, is requested three times.
								while (x < 3) {
									if (rtpEngine.getRtpSocket() != null) {
										try {
											requestPacket.setSequenceNumber(i);
											rtpEngine.getRtpSocket().send(requestPacket);
										} catch (Exception e) {
										}
									}
									x++;
								}
							}
							count++;
							// Gives resent packets time to arrive before the store is checked
							// again.
							Thread.sleep(REQUEST_WAIT);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopThread() {
		running = false;
	}
}
