/*
 * Sends encoded output from Display2Base to an RTSP server through one RtspClient, passing audio
 * and video buffers straight through.
 */
package com.pridevia.app.platform

import android.content.Context
import android.media.MediaCodec
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.rtplibrary.base.Display2Base
import com.pedro.rtsp.rtsp.Protocol
import com.pedro.rtsp.rtsp.RtspClient
import com.pedro.rtsp.utils.ConnectCheckerRtsp
import java.nio.ByteBuffer

/**
 * 使用 RtspClient 的 Display2Base 实现，将编码后的 RTP 数据发送到 RtspClient。
 */
class RtspClientDisplay2(context: Context, private val connectChecker: ConnectCheckerRtsp) : Display2Base(context) {
    /**
     * Built with the same connectChecker passed in, so connection events go to the caller.
     */
    private val rtspClient: RtspClient = RtspClient(connectChecker)

    override fun getAacDataRtp(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        rtspClient.sendAudio(buffer, info)
    }

    override fun getH264DataRtp(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        rtspClient.sendVideo(buffer, info)
    }

    override fun onSPSandPPSRtp(sps: ByteBuffer, pps: ByteBuffer) {
        // Duplicates share content but have their own position, so the client's reads do not move
        // the caller's buffers.
        rtspClient.setSPSandPPS(sps.duplicate(), pps.duplicate())
        // Connection starts only once SPS and PPS are known, after startStreamRtp has set the URL.
        rtspClient.connect()
    }

    override fun prepareAudioRtp(isStereo: Boolean, sampleRate: Int) {
        rtspClient.setIsStereo(isStereo)
        rtspClient.setSampleRate(sampleRate)
    }

    val micManager: MicrophoneManager get() = getMicrophoneManager()

    fun getMicrophoneManager(): MicrophoneManager = microphoneManager

    override fun startStreamRtp(url: String) {
        // Only stores the URL; the actual connect happens in onSPSandPPSRtp.
        rtspClient.setUrl(url)
    }

    override fun stopStreamRtp() {
        rtspClient.disconnect()
    }

    override fun setAuthorization(user: String?, password: String?) {
        rtspClient.setAuthorization(user, password)
    }

    fun setProtocol(protocol: Protocol) {
        rtspClient.setProtocol(protocol)
    }
}
