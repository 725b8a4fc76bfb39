/*
 * The two transports an RTP session can be set up with: UDP or TCP.
 */
package com.pedro.rtsp.rtsp;

public enum Protocol {
    UDP, TCP
}
