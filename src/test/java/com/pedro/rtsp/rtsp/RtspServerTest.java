/*
 * Drives an RtspServer as a client would: RTSP requests go over a TCP socket through request, and
 * RTP packets arrive on two local UDP sockets through receive. The test checks the SDP, the
 * transport setup, the H.264 packing of a large IDR slice into STAP-A and FU-A packets, an AAC
 * packet's header, and that TEARDOWN stops streaming.
 */
package com.pedro.rtsp.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
    private BufferedReader in;
    private OutputStream out;
    private int cSeq;

    private String request(String method, String uri, String headers) throws Exception {
        // Each request gets the next CSeq and ends with a blank line. The reply's header lines are
        // read up to the blank line, and Content-Length, after its 15-character prefix, gives how
        // many body characters follow.
        out.write((method + " " + uri + " RTSP/1.0\r\nCSeq: " + (++cSeq) + "\r\n" + headers + "\r\n").getBytes());
        StringBuilder reply = new StringBuilder();
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            reply.append(line).append('\n');
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        for (int i = 0; i < length; i++) reply.append((char) in.read());
        return reply.toString();
    }

    private static byte[] receive(DatagramSocket socket) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[2000], 2000);
        socket.receive(packet);
        byte[] data = new byte[packet.getLength()];
        // Copies only the bytes the datagram filled, so length checks see the real packet size.
        System.arraycopy(packet.getData(), 0, data, 0, data.length);
        return data;
    }

    @Test
    public void describeSetupPlayThenRtpPacketsArrive() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is closed again so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RtspServer server = new RtspServer(port);
        server.sps = new byte[]{0x67, 0x42, (byte) 0xC0, 0x1E};
        server.pps = new byte[]{0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        server.start();
        try (Socket socket = new Socket("127.0.0.1", port);
             DatagramSocket video = new DatagramSocket(0);
             DatagramSocket audio = new DatagramSocket(0)) {
            socket.setSoTimeout(5000);
            video.setSoTimeout(5000);
            audio.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = socket.getOutputStream();
            String base = "rtsp://127.0.0.1:" + port + "/";

            String sdp = request("DESCRIBE", base, "");
            assertTrue(sdp, sdp.startsWith("RTSP/1.0 200 OK"));
            assertTrue(sdp, sdp.contains("Content-Base: rtsp://127.0.0.1:" + port + "/"));
            assertTrue(sdp, sdp.contains("a=fmtp:96 packetization-mode=1; sprop-parameter-sets=Z0LAHg==,aM48gA==;"));
            assertTrue(sdp, sdp.contains("MPEG4-GENERIC/44100/2") && sdp.contains("config=1210;"));
            // The video track is given the video socket's port and the one above it as
            // client_port.
            String setup = request("SETUP", base + "trackID=1", "Transport: RTP/AVP/UDP;unicast;client_port=" + video.getLocalPort() + "-" + (video.getLocalPort() + 1) + "\r\n");
            assertTrue(setup, setup.startsWith("RTSP/1.0 200 OK") && setup.contains(";server_port="));
            request("SETUP", base + "trackID=0", "Transport: RTP/AVP/UDP;unicast;client_port=" + audio.getLocalPort() + "-" + (audio.getLocalPort() + 1) + "\r\n");
            assertTrue(request("PLAY", base, "").startsWith("RTSP/1.0 200 OK"));

            // an IDR slice too big for one packet, behind a start code: STAP-A with SPS and PPS, then FU-A fragments
            byte[] idr = new byte[4 + 3000];
            // A four-byte start code 0 0 0 1, then a 3000-byte NAL unit whose header 0x65 has type
            // 5 in its low five bits.
            idr[3] = 1;
            idr[4] = 0x65;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.presentationTimeUs = 1_000_000;
            server.sendVideo(ByteBuffer.wrap(idr), info);
            byte[] stapA = receive(video);
            // 0x80 is RTP version 2 with no padding, extension or CSRCs. The 12-byte header holds
            // payload type 96 and a 90 kHz timestamp, so 1,000,000 µs is 90000 ticks.
            assertEquals(0x80, stapA[0] & 0xFF);
            assertEquals(96, stapA[1] & 0x7F);
            assertEquals(90000, ((stapA[4] & 0xFF) << 24) | ((stapA[5] & 0xFF) << 16) | ((stapA[6] & 0xFF) << 8) | (stapA[7] & 0xFF));
            // NAL type 24 right after the RTP header marks STAP-A.
            assertEquals(24, stapA[12] & 0x1F);
            int payload = 0;
            byte[] fragment;
            do {
                fragment = receive(video);
                assertEquals(28, fragment[12] & 0x1F);
                assertEquals(5, fragment[13] & 0x1F);
                // Each FU-A packet is 12 RTP bytes, the FU indicator (type 28) and the FU header
                // (type 5, end bit 0x40), then payload. The NAL header byte is not repeated, so
                // the payloads sum to 3000 - 1 = 2999.
                payload += fragment.length - 14;
            } while ((fragment[13] & 0x40) == 0);
            assertEquals(2999, payload);
            // The last fragment carries the RTP marker bit.
            assertEquals(0x80, fragment[1] & 0x80);

            // one AAC frame: AU-headers-length 16 bits, then size 100 in the 13-bit AU header
            server.sendAudio(ByteBuffer.wrap(new byte[100]), info);
            byte[] aac = receive(audio);
            // Audio uses payload type 97, with the marker bit set on this single frame.
            assertEquals(97 | 0x80, aac[1] & 0xFF);
            assertEquals(16, aac[13]);
            // AU-headers-length is 16 bits, followed by a 13-bit size and 3 index bits, so size
            // 100 spans bytes 14 and 15 as (b14 << 5) | (b15 >> 3).
            assertEquals(100, ((aac[14] & 0xFF) << 5) | ((aac[15] & 0xFF) >> 3));
            assertEquals(12 + 4 + 100, aac.length);

            assertTrue(request("TEARDOWN", base, "").startsWith("RTSP/1.0 200 OK"));
            assertTrue(!server.isStreaming());
        } finally {
            server.stop();
        }
    }
}
