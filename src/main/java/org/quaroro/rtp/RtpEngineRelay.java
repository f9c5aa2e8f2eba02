/*
 * Uses the same socket and receive loop as RtpEngine; only its type differs, and DataSenderRelay
 * takes that type.
 */
package org.quaroro.rtp;

import java.net.SocketException;

/**
 * The engine that DataSenderRelay sends through.
 */
public class RtpEngineRelay extends RtpEngine {

	public RtpEngineRelay(int port) throws SocketException {
		super(port);
	}
}
