/*
 * A blocking FIFO of EndpointData: producers put frames in, and a sender thread waits in getMsg
 * for each one.
 */
package org.quaroro.rtp;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The FIFO that the senders take their EndpointData from.
 */
public class Queue extends LinkedBlockingQueue<EndpointData> {

	/**
	 * Blocks until an item is there.
	 */
	public EndpointData getMsg() throws InterruptedException {
		return take();
	}
}
