/*
 * The handshake runs ANNOUNCE, SETUP of audio as track 0, SETUP of video as track 1, then RECORD,
 * and takes the server ports and the session from the SETUP replies. Only after that do sendVideo
 * and sendAudio pass buffers on to the packetizers. Any failure closes the socket and both
 * packetizers and reports onConnectionFailedRtsp. onNewBitrateRtsp is never called here.
 */
package com.pedro.rtsp.rtsp;

import android.media.MediaCodec;
import android.util.Base64;
import android.util.Log;

import com.pedro.rtsp.rtp.packets.AacPacket;
import com.pedro.rtsp.rtp.packets.H264Packet;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for pedro's RtspClient (rtplibrary 1.x, JitPack only): pushes to an RTSP server with ANNOUNCE
 * (the project's SDP), SETUP of both tracks over UDP, RECORD, then RTP from the project's packetizers.
 */
public class RtspClient extends Rtsp {
    private static final String TAG = "RtspClient";
    private final ConnectCheckerRtsp connectChecker;
    private String url;
    private String user;
    private String password;
    private Protocol protocol = Protocol.UDP;
    private Socket socket;
    private BufferedReader reader;
    private OutputStream writer;
    private int cSeq;
    private String session;
    private String authorization;
    private H264Packet h264Packet;
    private AacPacket aacPacket;
    private volatile boolean streaming;

    public RtspClient(ConnectCheckerRtsp connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthorization(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Only UDP transport is implemented. */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Runs the whole handshake on the calling thread, and the socket connect and each reply read
     * wait up to five seconds; the library's connect does this work on a thread of its own.
     */
    public void connect() {
        if (streaming) return;
        try {
            URI uri = new URI(url);
            setHost(uri.getHost());
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 5000);
            socket.setSoTimeout(5000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            writer = socket.getOutputStream();
            cSeq = 0;
            session = null;
            authorization = null;
            aacPacket = new AacPacket(this, protocol);
            aacPacket.setSampleRate(sampleRate);
            h264Packet = new H264Packet(this, protocol);
            h264Packet.setSPSandPPS(sps, pps);
            String sdp = createBody(0, 0);
            HashMap<String, String> reply = request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp);
            if (reply.get("status").startsWith("401") && user != null) {
                // Answers any 401 with Basic credentials and never reads the server's
                // WWW-Authenticate header; the library also answers Digest challenges.
                authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
                reply = request("ANNOUNCE", url, "Content-Type: application/sdp\r\n", sdp);
                if (reply.get("status").startsWith("401")) {
                    connectChecker.onAuthErrorRtsp();
                    throw new IOException("ANNOUNCE not authorized");
                }
                connectChecker.onAuthSuccessRtsp();
            }
            check(reply);
            setup(0, aacPacket.getLocalPorts(), aacPacket);
            setup(1, h264Packet.getLocalPorts(), h264Packet);
            aacPacket.updateDestinationAudio();
            h264Packet.updateDestinationVideo();
            check(request("RECORD", url, "Range: npt=0.000-\r\n", ""));
            streaming = true;
            connectChecker.onConnectionSuccessRtsp();
        } catch (Exception e) {
            Log.w(TAG, "connect: " + e);
            close();
            connectChecker.onConnectionFailedRtsp(String.valueOf(e.getMessage()));
        }
    }

    private void setup(int track, int[] localPorts, com.pedro.rtsp.rtp.packets.BasePacket packet) throws IOException {
        HashMap<String, String> reply = request("SETUP", url + "/trackID=" + track,
                "Transport: RTP/AVP/UDP;unicast;client_port=" + localPorts[0] + "-" + localPorts[1] + ";mode=record\r\n", "");
        check(reply);
        String transport = reply.get("transport");
        Matcher m = Pattern.compile("server_port=(\\d+)(?:-(\\d+))?").matcher(transport == null ? "" : transport);
        if (!m.find()) throw new IOException("SETUP reply without server_port");
        int rtp = Integer.parseInt(m.group(1));
        packet.setDestinationPorts(rtp, m.group(2) != null ? Integer.parseInt(m.group(2)) : rtp + 1);
        if (reply.get("session") != null) session = reply.get("session").split(";")[0].trim();
    }

    private static void check(HashMap<String, String> reply) throws IOException {
        if (!reply.get("status").startsWith("200")) throw new IOException("RTSP " + reply.get("status"));
    }

    /** Sends one request and reads the reply: "status" plus the headers, names in lower case. */
    private HashMap<String, String> request(String method, String uri, String headers, String body) throws IOException {
        String request = method + " " + uri + " RTSP/1.0\r\n"
                + "CSeq: " + (++cSeq) + "\r\n"
                + (session != null ? "Session: " + session + "\r\n" : "")
                + (authorization != null ? "Authorization: " + authorization + "\r\n" : "")
                + headers
                + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n")
                + "\r\n" + body;
        writer.write(request.getBytes());
        writer.flush();
        HashMap<String, String> reply = new HashMap<>();
        String line = reader.readLine();
        if (line == null) throw new IOException("connection closed");
        reply.put("status", line.substring(line.indexOf(' ') + 1));
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) reply.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        int length = reply.containsKey("content-length") ? Integer.parseInt(reply.get("content-length")) : 0;
        for (int i = 0; i < length; i++) reader.read();
        return reply;
    }

    @Override
    public void sendVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo) {
        if (streaming) h264Packet.createAndSendPacket(videoBuffer, videoInfo);
    }

    @Override
    public void sendAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo) {
        if (streaming) aacPacket.createAndSendPacket(audioBuffer, audioInfo);
    }

    @Override
    public void disconnect() {
        boolean wasStreaming = streaming;
        streaming = false;
        if (wasStreaming) {
            try {
                request("TEARDOWN", url, "", "");
            } catch (IOException e) {
                Log.w(TAG, "TEARDOWN: " + e.getMessage());
            }
        }
        close();
        if (wasStreaming) connectChecker.onDisconnectRtsp();
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        if (h264Packet != null) h264Packet.close();
        if (aacPacket != null) aacPacket.close();
    }
}
