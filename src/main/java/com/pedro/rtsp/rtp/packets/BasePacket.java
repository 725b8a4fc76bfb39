/*
 * Keeps one track's RTP state and sends its packets over UDP. The constructor opens a socket on a
 * system-chosen local port and draws a random SSRC and starting sequence number. Subclasses call
 * updateDestination to resolve the session host, then call send, which puts the 12-byte header in
 * front of the payload and sends it to the first destination port. Until a host resolves, send
 * drops every packet.
 */
package com.pedro.rtsp.rtp.packets;

import android.util.Log;

import com.pedro.rtsp.rtsp.Protocol;
import com.pedro.rtsp.rtsp.Rtsp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;

/** RTP for one track over UDP (the only transport so far): a local socket, SSRC, sequence number and clock; sends to host:rtpPort. */
public abstract class BasePacket {
    public static final int MAX_PAYLOAD = 1300;
    protected final Rtsp rtsp;
    private final int payloadType;
    protected long clock;
    private final int ssrc = new Random().nextInt();
    /**
     * Starts at a random value in 0..65535 and wraps from 65535 back to 0.
     */
    private int sequence = new Random().nextInt(0x10000);
    /**
     * getDestinationPorts returns this array as is, so writes through that array also change where
     * send goes.
     */
    private final int[] destinationPorts;
    private InetAddress destination;
    private DatagramSocket socket;

    protected BasePacket(Rtsp rtsp, Protocol protocol, int payloadType, long clock, int defaultRtpPort) {
        this.rtsp = rtsp;
        this.payloadType = payloadType;
        this.clock = clock;
        this.destinationPorts = new int[]{defaultRtpPort, defaultRtpPort + 1};
        try {
            // On failure socket stays null, and send, getLocalPorts and close all check for that.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            Log.e("BasePacket", "no RTP socket: " + e.getMessage());
        }
    }

    public int[] getDestinationPorts() {
        return destinationPorts;
    }

    public int[] getLocalPorts() {
        int port = socket == null ? 0 : socket.getLocalPort();
        return new int[]{port, port + 1};
    }

    public int getSSRC() {
        return ssrc;
    }

    public void setDestinationPorts(int rtpPort, int rtcpPort) {
        destinationPorts[0] = rtpPort;
        destinationPorts[1] = rtcpPort;
    }

    protected void updateDestination() {
        try {
            // A failed lookup keeps the previous destination.
            destination = InetAddress.getByName(rtsp.getHost());
        } catch (IOException e) {
            Log.e("BasePacket", "unknown host " + rtsp.getHost());
        }
    }

    /** One RTP packet: 12-byte header (version 2, marker, payload type, sequence, timestamp, SSRC) then the payload. */
    protected synchronized void send(byte[] payload, int length, long presentationTimeUs, boolean marker) {
        if (socket == null || destination == null) return;
        // Converts media time to clock ticks: 500,000 µs at 44100 Hz gives 22050. Only the low 32
        // bits reach the header.
        long timestamp = presentationTimeUs * clock / 1_000_000L;
        byte[] packet = new byte[12 + length];
        packet[0] = (byte) 0x80;
        // The marker is the top bit and the 7-bit payload type sits below it.
        packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
        packet[2] = (byte) (sequence >> 8);
        packet[3] = (byte) sequence;
        sequence = (sequence + 1) & 0xFFFF;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        System.arraycopy(payload, 0, packet, 12, length);
        try {
            socket.send(new DatagramPacket(packet, packet.length, destination, destinationPorts[0]));
        } catch (IOException e) {
            Log.w("BasePacket", "RTP send: " + e.getMessage());
        }
    }

    public void close() {
        if (socket != null) socket.close();
    }
}
