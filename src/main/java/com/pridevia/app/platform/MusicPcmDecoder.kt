/*
 * Decodes the first audio track of a local file to 16-bit little-endian PCM on a background
 * thread, converts each decoded chunk to the target channel count and sample rate, and hands it to
 * onPcmReady at roughly real-time pace. start selects the track, configures and starts a
 * MediaCodec, then launches a thread running decodeLoop. decodeLoop feeds extractor samples into
 * the codec and drains its output through convertPcm and shortToBytes. The source rate and channel
 * count read in start are shared state that convertPcm depends on, so start must run before
 * decoding.
 */
package com.pridevia.app.platform

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * MediaExtractor → MediaCodec 解码本地音乐文件，输出 PCM 数据。
 *
 * 解码为 int16 小端交替格式，按目标采样率和声道数转换后输出。
 */
class MusicPcmDecoder(
    private val targetSampleRate: Int = 44100,
    private val targetChannels: Int = 2,
) {
    companion object {
        private const val TAG = "MusicPcmDecoder"

        /** Body named by the shared R8 dispatcher androidx.activity.SharedDispatchTask (case 27). */
        @JvmStatic fun runDecodeLoop(decoder: MusicPcmDecoder) = decoder.decodeLoop()
    }

    private var extractor: MediaExtractor? = null
    private var decoder: MediaCodec? = null
    private var decodeThread: Thread? = null
    /**
     * Volatile because stop clears it on the caller's thread while decodeLoop polls it on the
     * decode thread.
     */
    @Volatile private var running = false

    /**
     * Called on the decode thread with a newly allocated array for each converted chunk.
     */
    var onPcmReady: ((ByteArray) -> Unit)? = null

    /**
     * Overwritten from the selected track's format in start; the defaults apply only until a track
     * is found.
     */
    private var srcSampleRate: Int = 44100
    private var srcChannels: Int = 2

    fun start(uri: String) {
        // Releases any earlier thread, codec and extractor first, so calling start twice does not
        // leave the old session running.
        stop()
        try {
            val ext = MediaExtractor().apply { setDataSource(uri) }
            extractor = ext

            // Only the first track whose MIME type begins with audio/ is used; the break after
            // configuring ends the search.
            for (i in 0 until ext.trackCount) {
                val fmt = ext.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/")) continue

                ext.selectTrack(i)

                srcSampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                srcChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                Log.i(TAG, "Audio track: $mime ${srcSampleRate}Hz ${srcChannels}ch → target ${targetSampleRate}Hz ${targetChannels}ch")

                // The codec is configured from a format holding only mime, rate and channel count,
                // not the extractor's full track format.
                val format = MediaFormat.createAudioFormat(mime, srcSampleRate, srcChannels)
                val dec = MediaCodec.createDecoderByType(mime).apply {
                    configure(format, null, null, 0)
                }
                dec.start()
                decoder = dec
                break
            }

            if (decoder == null) {
                Log.e(TAG, "No audio track found in $uri")
                return
            }

            running = true
            // decodeLoop reads the decoder and extractor fields, so both must be assigned before
            // the thread starts.
            decodeThread = Thread({ decodeLoop() }, "MusicPcmDecoder")
            decodeThread?.start()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start decoder: ${e.message}", e)
        }
    }

    fun stop() {
        running = false
        // The interrupt wakes the pacing sleep in decodeLoop; the join waits at most 500 ms before
        // the codec is stopped and released.
        decodeThread?.interrupt()
        try { decodeThread?.join(500) } catch (_: InterruptedException) {}
        decodeThread = null
        try { decoder?.stop() } catch (_: Exception) {}
        try { decoder?.release() } catch (_: Exception) {}
        decoder = null
        try { extractor?.release() } catch (_: Exception) {}
        extractor = null
    }

    fun decodeLoop() {
        val dec = decoder ?: return
        val ext = extractor ?: return
        val bufferInfo = MediaCodec.BufferInfo()
        // Target PCM bytes per millisecond, truncated: 44100 Hz × 2 channels × 2 bytes / 1000 =
        // 176.
        val bytesPerMs = (targetSampleRate.toLong() * targetChannels * 2) / 1000 // 2 bytes/sample
        var totalPcmBytes = 0L
        val startMs = System.currentTimeMillis()
        var inputDone = false

        while (running && !Thread.interrupted()) {
            // Input
            val inIdx = if (inputDone) -1 else dec.dequeueInputBuffer(10_000)
            // After end of input the index is -1, so later iterations only drain output.
            if (inIdx >= 0) {
                val buf = dec.getInputBuffer(inIdx)
                if (buf != null) {
                    val size = ext.readSampleData(buf, 0)
                    // A negative size means no samples remain; an empty buffer carrying the
                    // end-of-stream flag is queued instead.
                    if (size < 0) {
                        dec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        dec.queueInputBuffer(inIdx, 0, size, ext.sampleTime, 0)
                        ext.advance()
                    }
                }
            }

            // Output
            val outIdx = dec.dequeueOutputBuffer(bufferInfo, 10_000)
            if (outIdx >= 0) {
                val buf = dec.getOutputBuffer(outIdx)
                // Empty buffers, such as a bare end-of-stream buffer, skip conversion but are
                // still released below.
                if (buf != null && bufferInfo.size > 0) {
                    val data = ByteArray(bufferInfo.size)
                    buf.position(bufferInfo.offset)
                    buf.get(data, 0, bufferInfo.size)

                    // Convert to target format
                    val converted = convertPcm(data)
                    totalPcmBytes += converted.size
                    onPcmReady?.invoke(converted)

                    // Pace output to real-time speed.
                    val elapsed = System.currentTimeMillis() - startMs
                    // Duration of audio delivered so far; for example 352000 bytes / 176 = 2000
                    // ms, and with 1500 ms elapsed the loop sleeps 495 ms, capped at 500.
                    val audioMs = if (bytesPerMs > 0) totalPcmBytes / bytesPerMs else 0
                    if (elapsed + 5 < audioMs) { // allow 5ms margin
                        val sleepMs = (audioMs - elapsed - 5).coerceAtMost(500)
                        if (sleepMs > 0) {
                            // An interrupt from stop during the sleep ends the loop.
                            try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { break }
                        }
                    }
                }
                dec.releaseOutputBuffer(outIdx, false)

                // The loop ends once the codec emits its end-of-stream output buffer.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    break
                }
            }
        }
        Log.i(TAG, "Decode loop ended")
    }

    private fun convertPcm(pcm: ByteArray): ByteArray {
        // Only guards very short input: a 3-byte stereo chunk gives 0 frames and is returned
        // unconverted.
        val sampleCount = pcm.size / (srcChannels * 2) // per-channel samples
        if (sampleCount <= 0) return pcm

        // Read int16 samples
        val shorts = ShortArray(pcm.size / 2)
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)

        // Mono → stereo, or downmix to mono
        val stereoShorts: ShortArray
        // Mono to stereo copies each sample to both channels: [a, b] becomes [a, a, b, b].
        if (srcChannels == 1 && targetChannels == 2) {
            stereoShorts = ShortArray(shorts.size * 2)
            for (i in shorts.indices) {
                stereoShorts[i * 2] = shorts[i]
                stereoShorts[i * 2 + 1] = shorts[i]
            }
        } else if (srcChannels >= 2 && targetChannels == 1) {
            // Averages all source channels of each frame: 1000 and -200 give 400.
            stereoShorts = ShortArray(shorts.size / srcChannels)
            for (i in stereoShorts.indices) {
                var sum = 0
                for (c in 0 until srcChannels) sum += shorts[i * srcChannels + c]
                stereoShorts[i] = (sum / srcChannels).toShort()
            }
        } else if (srcChannels > 2 && targetChannels == 2) {
            // More than two channels to stereo keeps the first two channels of each frame and
            // drops the rest.
            stereoShorts = ShortArray(shorts.size / srcChannels * 2)
            for (i in 0 until shorts.size / srcChannels) {
                stereoShorts[i * 2] = shorts[i * srcChannels]
                stereoShorts[i * 2 + 1] = shorts[i * srcChannels + 1]
            }
        } else {
            // Any other pair, such as stereo to stereo or mono to mono, passes through unchanged.
            stereoShorts = shorts
        }

        val frameCount = stereoShorts.size / targetChannels

        // Resample if needed (linear interpolation)
        if (srcSampleRate != targetSampleRate && frameCount >= 2) {
            val ratio = srcSampleRate.toDouble() / targetSampleRate.toDouble()
            // For 1024 frames from 48000 Hz to 44100 Hz: 1024 × 44100 / 48000 = 940 (940.8
            // truncated), stepping the source index by 1.088 per output frame.
            val outCount = (frameCount.toLong() * targetSampleRate / srcSampleRate).toInt()
            val outShorts = ShortArray(outCount * targetChannels)
            var srcIdx = 0.0
            for (i in 0 until outCount) {
                // Clamping repeats the last source frame when the step overshoots the end of the
                // chunk.
                val srcI = srcIdx.toInt().coerceAtMost(frameCount - 1)
                val nextI = (srcI + 1).coerceAtMost(frameCount - 1)
                val frac = (srcIdx - srcI).toFloat()
                for (c in 0 until targetChannels) {
                    val s1 = stereoShorts[srcI * targetChannels + c].toInt()
                    val s2 = stereoShorts[nextI * targetChannels + c].toInt()
                    // Linear blend of neighbouring frames: s1 = 100, s2 = 200, frac = 0.25 gives
                    // 125.
                    outShorts[i * targetChannels + c] = (s1 + (s2 - s1) * frac).toInt().toShort()
                }
                srcIdx += ratio
            }
            return shortToBytes(outShorts)
        }

        return shortToBytes(stereoShorts)
    }

    /**
     * Writes the samples back in the same little-endian order they were read in, two bytes per
     * sample.
     */
    private fun shortToBytes(data: ShortArray): ByteArray {
        val bytes = ByteArray(data.size * 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data)
        return bytes
    }
}
