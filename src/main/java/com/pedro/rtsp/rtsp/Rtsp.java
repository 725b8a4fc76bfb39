/*
 * Holds the session data both RTSP sides share: the H.264 SPS and PPS stored without start codes,
 * the AAC sample rate and channel count, and the peer host. createBody turns them into the SDP, so
 * setSPSandPPS and setHost must run before it. Subclasses supply disconnect and the audio and
 * video send paths.
 */
package com.pedro.rtsp.rtsp;

import android.media.MediaCodec;
import android.util.Base64;

import com.pedro.rtsp.rtp.packets.AacPacket;
import com.pedro.rtsp.rtp.packets.H264Packet;

import java.nio.ByteBuffer;

/** What the RTSP server and client share: the H.264 parameter sets, the audio format, the peer host and the SDP. */
public abstract class Rtsp {
    public byte[] sps;
    public byte[] pps;
    protected String host;
    protected int sampleRate = 44100;
    protected boolean isStereo = true;

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setIsStereo(boolean isStereo) {
        this.isStereo = isStereo;
    }

    /** The parameter sets as the encoder gives them (csd-0, csd-1), start codes removed. */
    public void setSPSandPPS(ByteBuffer sps, ByteBuffer pps) {
        this.sps = stripStartCode(sps);
        this.pps = stripStartCode(pps);
    }

    public static byte[] stripStartCode(ByteBuffer buffer) {
        ByteBuffer data = buffer.duplicate();
        int start = data.position();
        if (data.remaining() > 4 && data.get(start) == 0 && data.get(start + 1) == 0) {
            // A third byte of 1 means the start code is 00 00 01; anything else is taken as 00 00
            // 00 01, so for 00 00 00 01 67 … copying starts at the 67.
            start += data.get(start + 2) == 1 ? 3 : 4;
        }
        byte[] bytes = new byte[data.limit() - start];
        data.position(start);
        data.get(bytes);
        return bytes;
    }

    /** SDP: audio (AAC, RFC 3640) as track 0, video (H.264, RFC 6184) as track 1. */
    public String createBody(int audioPort, int videoPort) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        // Index into the AAC sampling-frequency table; a rate that is not listed keeps 4, the
        // 44100 entry.
        int index = 4;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] == sampleRate) index = i;
        }
        int channels = isStereo ? 2 : 1;
        // AudioSpecificConfig holds object type 2 (AAC LC), the frequency index and the channel
        // count. For 44100 Hz stereo, 4096 + 512 + 16 = 4624, written as "1210".
        int config = 2 << 11 | index << 7 | channels << 3;
        String spropParameterSets = Base64.encodeToString(sps, Base64.NO_WRAP) + "," + Base64.encodeToString(pps, Base64.NO_WRAP);
        // SizeLength=13 and IndexLength=3 match the AU header AacPacket writes: 13 bits of size,
        // then 3 zero index bits.
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 " + host + "\r\n"
                + "s=Unnamed\r\n"
                + "c=IN IP4 " + host + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + audioPort + " RTP/AVP " + AacPacket.PAYLOAD_TYPE + "\r\n"
                + "a=rtpmap:" + AacPacket.PAYLOAD_TYPE + " MPEG4-GENERIC/" + sampleRate + "/" + channels + "\r\n"
                + "a=fmtp:" + AacPacket.PAYLOAD_TYPE + " streamtype=5; profile-level-id=15; mode=AAC-hbr; config="
                + String.format("%04x", config) + "; SizeLength=13; IndexLength=3; IndexDeltaLength=3;\r\n"
                + "a=control:trackID=0\r\n"
                + "m=video " + videoPort + " RTP/AVP " + H264Packet.PAYLOAD_TYPE + "\r\n"
                + "a=rtpmap:" + H264Packet.PAYLOAD_TYPE + " H264/90000\r\n"
                + "a=fmtp:" + H264Packet.PAYLOAD_TYPE + " packetization-mode=1; sprop-parameter-sets=" + spropParameterSets + ";\r\n"
                + "a=control:trackID=1\r\n";
    }

    public abstract void disconnect();

    public abstract void sendAudio(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioInfo);

    public abstract void sendVideo(ByteBuffer videoBuffer, MediaCodec.BufferInfo videoInfo);
}
