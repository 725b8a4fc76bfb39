/*
 * Holds one stream destination with its video and audio encoder settings and rejects bad values at
 * construction: any failed check in the init block throws IllegalArgumentException, so no instance
 * exists with invalid fields.
 */
package com.pridevia.core.domain.entity

// A streaming destination + the encoder configuration.
data class StreamConfig(
    // rtmp://host/app/key | rtsp://host:port/app | srt://host:port?streamid=...
    val url: String,
    val protocol: StreamProtocol = StreamProtocol.RTMP,
    val width: Int = 1280,
    val height: Int = 720,
    val fps: Int = 25,
    val bitrateKbps: Int = 2_000,
    // I-frame (keyframe) interval in seconds.
    val iFrameIntervalSec: Int = 2,
    val rotation: Int = 0,
    // Audio parameters
    val audioBitrateKbps: Int = 128,
    val audioSampleRate: Int = 44100,
    val audioStereo: Boolean = true,
) {
    init {
        require(url.isNotBlank()) { "Stream URL must not be blank" }
        // Even width/height are required for macroblock alignment.
        require(width > 0 && height > 0) { "Width/height must be positive: ${width}x$height" }
        // For example, 1280x720 passes, while 1279x720 fails here after passing the positivity
        // check.
        require(width % 2 == 0 && height % 2 == 0) { "Width/height must be even (macroblock alignment): ${width}x$height" }
        require(fps in 1..120) { "fps out of range: $fps" }
        // Bitrate is in kbps, so the range spans 100 kbps to 50 Mbps.
        require(bitrateKbps in 100..50_000) { "bitrate out of range: $bitrateKbps" }
        require(rotation in listOf(0, 90, 180, 270)) { "rotation must be 0/90/180/270: $rotation" }
        require(audioSampleRate in 8000..96000) { "audioSampleRate out of range: $audioSampleRate" }
    }
}
