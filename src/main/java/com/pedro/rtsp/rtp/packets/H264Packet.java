package com.pedro.rtsp.rtp.packets;

import android.media.MediaCodec;

import com.pedro.rtsp.rtsp.Protocol;
import com.pedro.rtsp.rtsp.Rtsp;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** H.264 over RTP (RFC 6184): single NAL units, FU-A fragments, SPS and PPS as STAP-A before each IDR. */
public class H264Packet extends BasePacket {
    public static final int PAYLOAD_TYPE = 96;
    private byte[] stapA;

    public H264Packet(Rtsp rtsp, Protocol protocol) {
        super(rtsp, protocol, PAYLOAD_TYPE, 90000, 5006);
    }

    public void setSPSandPPS(byte[] sps, byte[] pps) {
        if (sps == null || pps == null) return;
        stapA = new byte[5 + sps.length + pps.length];
        stapA[0] = 24;
        stapA[1] = (byte) (sps.length >> 8);
        stapA[2] = (byte) sps.length;
        System.arraycopy(sps, 0, stapA, 3, sps.length);
        stapA[3 + sps.length] = (byte) (pps.length >> 8);
        stapA[4 + sps.length] = (byte) pps.length;
        System.arraycopy(pps, 0, stapA, 5 + sps.length, pps.length);
    }

    public void updateDestinationVideo() {
        updateDestination();
    }

    /** Sends one access unit; the buffer may hold several Annex-B NAL units, or one without a start code. */
    public void createAndSendPacket(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer data = buffer.duplicate();
        byte[] frame = new byte[data.remaining()];
        data.get(frame);
        List<int[]> units = splitNalUnits(frame);
        long pts = info.presentationTimeUs;
        for (int u = 0; u < units.size(); u++) {
            int start = units.get(u)[0];
            int length = units.get(u)[1];
            boolean last = u == units.size() - 1;
            int type = frame[start] & 0x1F;
            if (type == 5 && stapA != null) send(stapA, stapA.length, pts, false);
            if (length <= MAX_PAYLOAD) {
                byte[] payload = new byte[length];
                System.arraycopy(frame, start, payload, 0, length);
                send(payload, length, pts, last);
                continue;
            }
            // FU-A: indicator (NRI of the unit, type 28), header (start/end bits, unit type), then the fragment
            byte[] payload = new byte[MAX_PAYLOAD];
            payload[0] = (byte) ((frame[start] & 0x60) | 28);
            int pos = start + 1;
            int end = start + length;
            while (pos < end) {
                int size = Math.min(MAX_PAYLOAD - 2, end - pos);
                payload[1] = (byte) ((pos == start + 1 ? 0x80 : 0) | (pos + size == end ? 0x40 : 0) | type);
                System.arraycopy(frame, pos, payload, 2, size);
                pos += size;
                send(payload, size + 2, pts, last && pos == end);
            }
        }
    }

    /** {start, length} of each NAL unit after a 00 00 01 or 00 00 00 01 start code; the whole frame if there is none. */
    static List<int[]> splitNalUnits(byte[] frame) {
        List<int[]> units = new ArrayList<>();
        int unitStart = -1;
        int i = 0;
        while (i + 2 < frame.length) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                if (unitStart >= 0) {
                    int end = i > 0 && frame[i - 1] == 0 ? i - 1 : i;
                    units.add(new int[]{unitStart, end - unitStart});
                }
                i += 3;
                unitStart = i;
            } else {
                i++;
            }
        }
        if (unitStart < 0) {
            units.add(new int[]{0, frame.length});
        } else if (unitStart < frame.length) {
            units.add(new int[]{unitStart, frame.length - unitStart});
        }
        return units;
    }
}
