package com.pridevia.app.platform

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.solvinex.videorecorder.core.audio.AudioCore
import com.solvinex.videorecorder.encoder.MediaMuxerWrapper
import com.solvinex.videorecorder.model.MediaMakerConfig
import com.solvinex.videorecorder.model.RecordConfig
import com.pridevia.core.platform.AudioConfig
import com.pridevia.core.platform.PlatformAudio
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Android platform audio implementation using AudioRecord + AudioCore.
 *
 * Captures PCM from AudioRecord with the sample rate and channel mask of the
 * prepared [AudioConfig] and feeds the AAC encoder via AudioCore.
 *
 * When a preferred input device is set via setPreferredDevice(), recording uses
 * the VOICE_COMMUNICATION source and the captured PCM is amplified and noise-gated
 * before encoding. The AudioRecord buffer is twice the minimum buffer size.
 */
@Singleton
class AndroidAudio @Inject constructor() : PlatformAudio {

    private var audioCore: AudioCore? = null
    private var audioRecord: AudioRecord? = null
    private var captureJob: Job? = null
    private var mediaMakerConfig: MediaMakerConfig? = null
    private var muxer: MediaMuxerWrapper? = null
    private var audioConfig: AudioConfig? = null
    private var preferredDevice: AudioDeviceInfo? = null

    private val _isRunning = MutableStateFlow(false)
    override val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /**
     * Only a successful AudioCore prepare stores the core and config, which [start] and [isReady]
     * then depend on; mediaMakerConfig is assigned even when prepare fails or throws afterwards,
     * and any failure comes back as Result.failure rather than being thrown.
     */
    override suspend fun prepare(config: AudioConfig): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val makerConfig = MediaMakerConfig().apply {
                mediacodecAACSampleRate = config.sampleRate
                mediacodecAACChannelCount = config.channels
                mediacodecAACBitRate = config.bitrateBps
                mediacodecAACMaxInputSize = config.maxInputSize
                audioBufferQueueNum = 3
                audioRecoderBufferSize = config.maxInputSize
            }

            mediaMakerConfig = makerConfig

            val core = AudioCore(makerConfig)
            val prepared = core.prepare(RecordConfig.obtain())
            if (!prepared) {
                Result.failure(IllegalStateException("AudioCore prepare failed"))
            } else {
                audioCore = core
                audioConfig = config
                Timber.d("AndroidAudio prepared: ${config.sampleRate}Hz/${config.channels}ch/${config.bitrateBps}bps")
                Result.success(Unit)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed to prepare AndroidAudio")
            Result.failure(e)
        }
    }

    /**
     * Both checks fail until [prepare] has succeeded, and again after [release] clears these
     * fields.
     */
    override suspend fun start(): Result<Unit> = withContext(Dispatchers.IO) {
        val config = audioConfig ?: return@withContext Result.failure(
            IllegalStateException("Audio not prepared")
        )
        val core = audioCore ?: return@withContext Result.failure(
            IllegalStateException("AudioCore not created")
        )

        // The muxer is handed to AudioCore before any PCM is queued, so encoded output from the
        // first read onward has somewhere to go; with no muxer attached, this step is skipped.
        try {
            // Attach muxer if provided before starting capture
            muxer?.let { core.startRecording(it) }

            // getMinBufferSize reports errors as negative values, so the AudioRecord built from it
            // either throws, which the catch below turns into a failure result, or fails the state
            // check.
            val minBufferSize = AudioRecord.getMinBufferSize(
                config.sampleRate,
                config.channelMask,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // Preferred devices use VOICE_COMMUNICATION source; internal mic uses MIC.
            val audioSource = if (preferredDevice != null) {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION
            } else {
                MediaRecorder.AudioSource.MIC
            }

            val record = AudioRecord(
                audioSource,
                config.sampleRate,
                config.channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize * 2
            )

            // The record is released here because it is never stored in audioRecord, so [stop]
            // would not reach it.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return@withContext Result.failure(
                    IllegalStateException("AudioRecord failed to initialize")
                )
            }

            // Routing is applied after the init check but before startRecording, so capture begins
            // on the chosen device.
            preferredDevice?.let { record.setPreferredDevice(it) }

            audioRecord = record
            record.startRecording()
            _isRunning.value = true

            // The loop runs on its own scope, not the caller's, so only [stop] ends it, through
            // cancel and join.
            captureJob = CoroutineScope(Dispatchers.Default).launch {
                // Read buffer sized to the configured maximum input size.
                val readBuf = ByteArray(config.maxInputSize)
                // Detect routing intent: a preferred device gets amplification.
                val isUsbSource = preferredDevice != null

                // The loop exits when the job is cancelled or _isRunning turns false; because
                // [stop] joins this job before releasing the record, no read runs on a released
                // AudioRecord.
                while (isActive && _isRunning.value) {
                    val read = record.read(readBuf, 0, readBuf.size)
                    if (read > 0) {
                        // AudioCore receives the whole array rather than the read count, so stale
                        // bytes from an earlier read are cleared; e.g. with maxInputSize 4096 and
                        // read 1000, bytes 1000..4095 become zero.
                        if (read < readBuf.size) readBuf.fill(0, read, readBuf.size)
                        // Only input from a preferred device is amplified and noise-gated.
                        if (isUsbSource) amplifyPcmWithNoiseGate(readBuf, read, 50, 30)
                        core.queueAudio(readBuf)
                    }
                }
            }

            Timber.d("AndroidAudio started")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to start AndroidAudio")
            Result.failure(e)
        }
    }

    /**
     * Applies a fixed gain and noise gate to 16-bit PCM in-place.
     *
     * @param gainFactor  Linear gain multiplier (e.g. 2 for about +6 dB)
     * @param noiseGate   Amplitude threshold; samples below this are zeroed (hard gate)
     */
    private fun amplifyPcmWithNoiseGate(buf: ByteArray, len: Int, gainFactor: Int, noiseGate: Int) {
        var i = 0
        // Samples are little-endian byte pairs; with an odd len, the last byte is left unchanged.
        while (i < len - 1) {
            val lo = buf[i].toInt() and 0xFF
            // Shifting the high byte then narrowing to Short sign-extends it, e.g. high byte 0xFF
            // gives -256, so negative samples decode correctly.
            val hi = (buf[i + 1].toInt() shl 8).toShort().toInt()
            val sample = (lo or hi).toShort().toInt()
            // In Int, -32768 becomes 32768 here, so the most negative sample always passes the
            // gate.
            val absAmp = if (sample < 0) -sample else sample
            if (absAmp < noiseGate) {
                buf[i] = 0; buf[i + 1] = 0
            } else {
                var amplified = sample * gainFactor
                if (amplified > 32767) amplified = 32767
                if (amplified < -32768) amplified = -32768
                buf[i] = (amplified and 0xFF).toByte()
                buf[i + 1] = (amplified shr 8 and 0xFF).toByte()
            }
            i += 2
        }
    }

    /**
     * Data goes straight to AudioCore alongside the capture loop; the timestamp is not used.
     */
    override fun queueAudio(pcmData: ByteArray, timestamp: Long) {
        audioCore?.queueAudio(pcmData)
    }

    override suspend fun pause() {
        // Only the AudioRecord is stopped; the capture job keeps running and _isRunning stays
        // true.
        audioRecord?.let { record ->
            try {
                record.stop()
            } catch (e: Exception) {
                Timber.w(e, "Error pausing AudioRecord")
            }
        }
        Timber.d("AndroidAudio paused")
    }

    override suspend fun resume() {
        audioRecord?.let { record ->
            try {
                record.startRecording()
            } catch (e: Exception) {
                Timber.w(e, "Error resuming AudioRecord")
            }
        }
        Timber.d("AndroidAudio resumed")
    }

    /**
     * Order matters: the capture job is cancelled and joined first, then the AudioRecord is
     * stopped and released, then AudioCore is stopped.
     */
    override suspend fun stop() {
        captureJob?.cancel()
        captureJob?.join()
        captureJob = null

        withContext(Dispatchers.IO) {
            try {
                audioRecord?.let {
                    // Calling stop() is skipped when the record is not recording, e.g. after
                    // [pause].
                    if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        it.stop()
                    }
                    it.release()
                }
                audioRecord = null
            } catch (e: Exception) {
                Timber.w(e, "Error releasing AudioRecord")
            }

            try {
                audioCore?.stop()
            } catch (e: Exception) {
                Timber.w(e, "Error stopping AudioCore")
            }

            // The muxer is cleared, so [attachMuxer] has to be called again before the next
            // [start]; audioCore and audioConfig are kept, so [start] can run again without
            // [prepare].
            _isRunning.value = false
            muxer = null
            Timber.d("AndroidAudio stopped")
        }
    }

    /**
     * After this, [isReady] returns false and [start] fails until [prepare] succeeds again.
     */
    override suspend fun release() {
        stop()
        withContext(Dispatchers.IO) {
            try {
                audioCore?.destroy()
            } catch (e: Exception) {
                Timber.w(e, "Error destroying AudioCore")
            }
            audioCore = null
            mediaMakerConfig = null
            audioConfig = null
            Timber.d("AndroidAudio released")
        }
    }

    /**
     * Attaches a MediaMuxerWrapper before calling start().
     * Must be called before start().
     */
    fun attachMuxer(muxer: MediaMuxerWrapper) {
        this.muxer = muxer
    }

    /**
     * Desired [AudioDeviceInfo] to use for the next [start] call;
     * null to use the default input.
     */
    fun setPreferredDevice(preferredDevice: AudioDeviceInfo?) {
        // The stored device picks both the audio source and gain processing, but only at the next
        // [start].
        this.preferredDevice = preferredDevice
        // Apply immediately if a recorder already exists
        if (preferredDevice != null) {
            audioRecord?.setPreferredDevice(preferredDevice)
        }
    }

    /**
     * This stays true across [stop] and becomes false only after [release].
     */
    override fun isReady(): Boolean = audioCore != null
}
