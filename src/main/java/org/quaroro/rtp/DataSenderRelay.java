/*
 * Runs a sending thread for the relay path: it takes queued endpoint data, finds the target by
 * key, frames the bytes as RTP packets and sends them through an RtpEngineRelay, logging the SSRC
 * of each packet. Payloads under 1024 bytes go as a single marked packet; larger ones become
 * 1024-byte chunks with one shared timestamp and the marker on the last. Endpoint map, engine and
 * queue must be set before start, and each send advances the endpoint's sequence number.
 */
package org.quaroro.rtp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

public class DataSenderRelay extends Thread {
    private Queue iDataQueue = null;
    /**
     * Volatile because stopDataSender writes it from another thread; the loop checks it only
     * between messages.
     */
    private volatile boolean running = true;
    OutputStream ous = null;
    private RtpEngineRelay rtpEngine = null;
    /**
     * Shared endpoint entries whose sequence numbers this thread advances on every send; a key
     * absent from the map drops its data.
     */
    private HashMap<String, RemoteEndpoint> endpointMap = null;
    private MediaFrameListener frameListener;

    public HashMap<String, RemoteEndpoint> getEndpointMap() {
        return endpointMap;
    }

    public void setEndpointMap(HashMap<String, RemoteEndpoint> endpointMap) {
        this.endpointMap = endpointMap;
    }

    public DataSenderRelay(Queue aDataQueue) {
        iDataQueue = aDataQueue;
    }

    public DataSenderRelay() {

    }

    public void setFrameListener(MediaFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Must be set before the thread starts, since every send goes through this engine.
     */
    public void setRtpEngineRelay(RtpEngineRelay rtpengine) {
        this.rtpEngine = rtpengine;
    }

    public RtpEngineRelay getRtpEngine() {
        return this.rtpEngine;
    }

    /**
     * Payload bytes per packet: below this size a payload is sent whole; at or above it, e.g. 3000
     * bytes, it goes as chunks of 1024, 1024 and 952.
     */
    private static final int CHUNK_SIZE = 1024;

    public void run() {
        try {
            while (running) {
                if (iDataQueue != null) {
                    EndpointData endpointData = iDataQueue.getMsg();
                    if (endpointData.getData() != null) {

                        /*
                         * data smaller than one chunk goes out as a single
                         * packet
                         */
                        if (endpointData.getData().length < CHUNK_SIZE) {

                            RemoteEndpoint remoteEndpoint = endpointMap.get(endpointData.getKey());

                            if (remoteEndpoint != null) {

                                // Wall-clock milliseconds serve as the RTP timestamp, so each
                                // single-packet message gets its own.
                                long timestamp = new Date().getTime();
                                ByteArrayOutputStream dataArray = new ByteArrayOutputStream();
                                // Twelve zeroed bytes precede the payload as header room, matching
                                // the 12 bytes FrameReassembling skips when it rebuilds a frame.
                                dataArray.write(new byte[12]);
                                dataArray.write(endpointData.getData(), 0,
                                        endpointData.getData().length);
                                byte[] rtpadata = dataArray.toByteArray();
                                RtpPacket rtpp = new RtpPacket(rtpadata,
                                        rtpadata.length);
                                rtpp.setSsrc(remoteEndpoint.getSsrc());
                                rtpp.setTimestamp(timestamp);
                                rtpp.setSequenceNumber(remoteEndpoint
                                        .getSeqno());

                                rtpp.setMarker(true);

                                // The engine keeps a single destination, so it is pointed at this
                                // endpoint before each send.
                                rtpEngine.setRemoteAddress(InetAddress
                                        .getByName(remoteEndpoint
                                                .getIpaddress()));
                                rtpEngine.setRemotePort(remoteEndpoint
                                        .getPort());

                                Log.d("call", new Date() + " send from datasender1 " + rtpp.getSsrc());

                                rtpEngine.send(rtpp);

                                // Advancing after the send gives the next packet to this endpoint
                                // the following sequence number, which the receiver uses to spot
                                // gaps.
                                remoteEndpoint.setSeqno(remoteEndpoint
                                        .getSeqno() + 1);
                            }
                            continue;
                        }

                        /*
                         * larger data is split into chunks
                         */
                        RemoteEndpoint remoteEndpoint = endpointMap
                                .get(endpointData.getKey());

                        if (remoteEndpoint != null) {
                            fragmentandSend(remoteEndpoint,
                                    endpointData.getData());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and with it the thread; the listener, if set, gets the
            // message.
            ex.printStackTrace();
            if (frameListener != null)
                frameListener.notifyError(ex.getMessage());
        }
    }

    public void stopDataSender() {
        running = false;
    }

    private void fragmentandSend(RemoteEndpoint remoteEndpoint,
                                 byte[] capturedbytes) {

        try {
            // Taken once so every chunk of the payload carries the same timestamp and is regrouped
            // as one frame.
            long timestamp = new Date().getTime();
            int i;
            int sendcount = capturedbytes.length;

            for (i = 0; i < capturedbytes.length; i += CHUNK_SIZE) {
                ByteArrayOutputStream outFrame = new ByteArrayOutputStream();
                int lastChunk = 0;

                // Strictly greater, so a remainder of exactly 1024 is sent as the final marked
                // chunk: a 2048-byte payload yields one full chunk, then a last chunk of 1024 with
                // the marker.
                if (sendcount > CHUNK_SIZE) {

                    outFrame.write(new byte[12]);

                    outFrame.write(capturedbytes, i, CHUNK_SIZE);

                    sendcount -= CHUNK_SIZE;
                } else {

                    outFrame.write(new byte[12]);

                    outFrame.write(capturedbytes, i, sendcount);
                    lastChunk = 1;
                }
                byte[] outArray = outFrame.toByteArray();
                RtpPacket videortppPacket = new RtpPacket(outArray, outArray.length);
                videortppPacket.setSsrc(remoteEndpoint.getSsrc());

                if (lastChunk == 1) {
                    videortppPacket.setMarker(true);
                } else {
                    videortppPacket.setMarker(false);
                }
                videortppPacket.setTimestamp(timestamp);
                // Each chunk takes the endpoint's current number, so the chunks of one payload are
                // numbered consecutively.
                videortppPacket.setSequenceNumber(remoteEndpoint.getSeqno());

                rtpEngine.setRemoteAddress(InetAddress.getByName(remoteEndpoint
                        .getIpaddress()));
                rtpEngine.setRemotePort(remoteEndpoint.getPort());

                Log.d("call", new Date() + " send from datasender2 " + videortppPacket.getSsrc());

                rtpEngine.send(videortppPacket);

                remoteEndpoint.setSeqno(remoteEndpoint.getSeqno() + 1);
                outFrame.close();
            }
        } catch (Exception e) {
            // An exception stops the remaining chunks of this payload only; the run loop goes on
            // with the next message.
            e.printStackTrace();
        }
    }
}
