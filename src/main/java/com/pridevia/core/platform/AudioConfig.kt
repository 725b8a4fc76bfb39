package com.pridevia.core.platform

/**
 * AudioConfig describes the Android AAC pipeline parameters.
 */
data class AudioConfig(
    /** Audio sample rate. Default 44100 Hz. */
    val sampleRate: Int = 44100,

    /** Number of audio channels. 1 = mono, 2 = stereo. */
    val channels: Int = 1,

    /** AAC encoder bitrate in bits per second. Default 32kbps. */
    val bitrateBps: Int = 32_000,

    /**
     * Maximum size of audio buffers in bytes passed to [PlatformAudio.queueAudio].
     * Default 8820.
     */
    val maxInputSize: Int = 8820,

    /** AAC audio profile. */
    val profile: AudioProfile = AudioProfile.AAC_LC,
) {
    /** AAC audio profile selection. */
    enum class AudioProfile {
        AAC_LC,      // Low Complexity
        AAC_HE,      // High Efficiency
        AAC_HE_V2,   // High Efficiency V2
    }

    /**
     * Validation runs on every construction, copy() included, and throws IllegalArgumentException
     * on a bad value. maxInputSize and profile are never checked here.
     */
    init {
        require(sampleRate in listOf(8000, 11025, 16000, 22050, 44100, 48000)) {
            "Unsupported sample rate: $sampleRate"
        }
        require(channels in 1..2) { "Channels must be 1 or 2: $channels" }
        require(bitrateBps in 8_000..512_000) { "Bitrate out of range: $bitrateBps" }
    }

    /** AudioChannelMask for AudioRecord configuration. */
    val channelMask: Int get() = when (channels) {
        // init limits channels to 1..2, so else always means stereo.
        1 -> android.media.AudioFormat.CHANNEL_IN_MONO
        else -> android.media.AudioFormat.CHANNEL_IN_STEREO
    }
}
