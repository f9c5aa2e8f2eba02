package org.quaroro.rtp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Received packets by sequence number, until RetransmissionThread takes them in order.
 */
public class StoreQueue extends ConcurrentHashMap<Integer, RtpPacket> {
}
