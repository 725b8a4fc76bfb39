package com.pedro.rtsp.rtp.packets;

import android.media.MediaCodec;

import com.pedro.rtsp.rtsp.Protocol;
import com.pedro.rtsp.rtsp.Rtsp;

import java.nio.ByteBuffer;

/** AAC over RTP (RFC 3640, AAC-hbr): one access unit per packet behind a 16-bit AU-headers-length and one AU header. */
public class AacPacket extends BasePacket {
    public static final int PAYLOAD_TYPE = 97;

    public AacPacket(Rtsp rtsp, Protocol protocol) {
        super(rtsp, protocol, PAYLOAD_TYPE, 44100, 5004);
    }

    public void setSampleRate(int sampleRate) {
        clock = sampleRate;
    }

    public void updateDestinationAudio() {
        updateDestination();
    }

    public void createAndSendPacket(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer data = buffer.duplicate();
        // an ADTS header, if the frame has one, is not part of the access unit
        if (data.remaining() > 7 && (data.get(data.position()) & 0xFF) == 0xFF && (data.get(data.position() + 1) & 0xF0) == 0xF0) {
            data.position(data.position() + 7);
        }
        int size = data.remaining();
        byte[] payload = new byte[4 + size];
        payload[1] = 16;
        payload[2] = (byte) (size >> 5);
        payload[3] = (byte) (size << 3);
        data.get(payload, 4, size);
        send(payload, payload.length, info.presentationTimeUs, true);
    }
}
