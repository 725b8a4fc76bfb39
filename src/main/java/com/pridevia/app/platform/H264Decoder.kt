package com.pridevia.app.platform

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * H264 decoder using Android MediaCodec.
 * Feeds H264 data from protocol packets directly to the codec.
 *
 * Lifecycle:
 *   1. feed() — TAG_SPS_PPS starts the MediaCodec; TAG_I_FRAME and TAG_P_FRAME are queued for decoding
 *   2. stop() — releases all resources
 */
class H264Decoder(
    private val surface: Surface,
) {
    companion object {
        private const val TAG = "H264Decoder"
        private const val MIME = "video/avc"
        private const val TIMEOUT_US = 10_000L
        private const val MAX_QUEUE = 8

        /** Body named by the shared R8 dispatcher androidx.activity.SharedDispatchTask (case 25). */
        @JvmStatic fun runDecodeLoop(decoder: H264Decoder) = decoder.decodeLoop()

        // Protocol TAG constants
        const val TAG_SPS_PPS: Byte = 1      // SPS/PPS config only
        /**
         * The tag is the first byte of each payload passed to feed().
         */
        const val TAG_I_FRAME: Byte = 2      // I-frame
        const val TAG_P_FRAME: Byte = 3      // P-frame
    }

    // --- Debug ---
    var debugContext: Context? = null

    // --- SPS/PPS NAL units (without start code, used for resolution parsing) ---
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null

    // --- Raw codec-config data (exact format from sender, fed to the codec as codec-config) ---
    private var rawSpsPps: ByteArray? = null

    // --- Codec ---
    private var codec: MediaCodec? = null
    private var decodeThread: Thread? = null
    /**
     * Written by feed/stop callers and read by the decode thread, hence atomic.
     */
    private var running = AtomicBoolean(false)

    // Frames waiting to be decoded (bounded, drop oldest on overflow)
    data class Frame(val tag: Byte, val data: ByteArray)
    /**
     * Bounded to MAX_QUEUE frames. offerFrame discards the oldest to make room.
     */
    private val frameQueue = LinkedBlockingQueue<Frame>(MAX_QUEUE)

    // ─── NAL utilities ───────────────────────────────────────────────────────

    /**
     * Add Annex B start code (00 00 00 01) to raw NAL data.
     */
    private fun addStartCode(nal: ByteArray): ByteArray {
        val out = ByteArray(4 + nal.size)
        out[0] = 0; out[1] = 0; out[2] = 0; out[3] = 1
        System.arraycopy(nal, 0, out, 4, nal.size)
        return out
    }

    /**
     * Extract SPS and PPS from codec-config data.
     *
     * Splits Annex B data at 3- or 4-byte start codes:
     *   [0 0 0 1] [SPS...] [0 0 0 1] [PPS...]
     *
     * After extraction, replaces sps/pps with the NAL units (start codes removed).
     */
    private fun extractSpsPps(bytes: ByteArray) {
        Log.i(TAG, "extractSpsPps: input ${bytes.size}B")

        // Parse all NAL units, then classify by NAL type.

        val nalUnits = mutableListOf<ByteArray>()
        var nalStart = -1
        var i = 0

        while (i < bytes.size) {
            // Detect a NAL boundary: either 00 00 00 01 or 00 00 01
            val isAnnexB4 = (i + 3 < bytes.size &&
                bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() &&
                bytes[i + 2] == 0.toByte() && bytes[i + 3] == 1.toByte())
            // The 4-byte code is tested first, so 00 00 00 01 is not taken as a zero byte followed
            // by a 3-byte code.
            val isAnnexB3 = (!isAnnexB4 && i + 2 < bytes.size &&
                bytes[i] == 0.toByte() && bytes[i + 1] == 0.toByte() &&
                bytes[i + 2] == 1.toByte())

            if (isAnnexB4 || isAnnexB3) {
                if (nalStart >= 0) {
                    nalUnits.add(bytes.copyOfRange(nalStart, i))
                }
                nalStart = i + (if (isAnnexB4) 4 else 3)
                i = nalStart
            } else {
                i++
            }
        }
        // Last NAL unit
        if (nalStart in 0 until bytes.size) {
            nalUnits.add(bytes.copyOfRange(nalStart, bytes.size))
        }

        Log.i(TAG, "extractSpsPps: found ${nalUnits.size} NALs")

        // Classify by NAL type lowest 5 bits of the first byte
        for (nal in nalUnits) {
            if (nal.isEmpty()) continue
            // NAL type is the low 5 bits of the header, e.g. 0x67 gives 7 (SPS) and 0x68 gives 8
            // (PPS).
            val nalType = nal[0].toInt() and 0x1F
            Log.i(TAG, "extractSpsPps: NAL type=$nalType size=${nal.size}")
            when (nalType) {
                7 -> sps = nal  // SPS
                8 -> pps = nal  // PPS
                // type 6 = SEI, type 5 = IDR (not expected here)
            }
        }
    }

    /**
     * Buffer a frame and drop oldest if queue is full.
     */
    private fun offerFrame(tag: Byte, data: ByteArray) {
        // The decode thread only removes items, so with a single feed caller offer always has room
        // after this loop. With MAX_QUEUE = 8, the 9th waiting frame evicts the oldest.
        while (frameQueue.size >= MAX_QUEUE) {
            frameQueue.poll() // drop oldest
        }
        frameQueue.offer(Frame(tag, data))
    }

    // ─── H.264 SPS Parsing for Resolution ────────────────────────────────────

    /**
     * Bit reader for parsing H.264 SPS bitstream.
     * Returns (value, new bit offset, number of bits read).
     */
    private fun readBits(data: ByteArray, bitOffset: Int, numBits: Int): Triple<Int, Int, Int> {
        var result = 0
        var offset = bitOffset
        for (i in 0 until numBits) {
            val byteIdx = offset / 8
            // Past the end of data, this returns the bits gathered so far and reports 0 bits read.
            // Callers go by the offset, so truncated input yields small values instead of
            // throwing.
            if (byteIdx >= data.size) return Triple(result, offset, 0)
            val bitPos = 7 - (offset % 8)
            val bit = (data[byteIdx].toInt() shr bitPos) and 1
            result = (result shl 1) or bit
            offset++
        }
        return Triple(result, offset, numBits)
    }

    private fun readUe(data: ByteArray, startBit: Int): Pair<Int, Int> {
        // Exp-Golomb: count leading zero bits
        var leadingZeros = 0
        var offset = startBit
        while (true) {
            val r = readBits(data, offset, 1)
            offset = r.second
            if (r.first == 1) break
            leadingZeros++
            if (leadingZeros > 32 || offset / 8 >= data.size) return Pair(0, offset)
        }
        if (leadingZeros == 0) return Pair(0, offset)
        val suffix = readBits(data, offset, leadingZeros)
        // Exp-Golomb value is 2^n - 1 plus the n-bit suffix. For bits 0 0 1 1 1, n = 2 and the
        // suffix is 3, so the value is 4 - 1 + 3 = 6.
        val value = (1 shl leadingZeros) - 1 + suffix.first
        return Pair(value, suffix.second)
    }

    private fun readSe(data: ByteArray, startBit: Int): Pair<Int, Int> {
        val r = readUe(data, startBit)
        // Maps ue to se as 0 → 0, 1 → +1, 2 → -1, 3 → +2, 4 → -2. Odd codes are positive and even
        // codes are negative.
        val sign = if ((r.first and 1) == 0) -1 else 1
        val value = (r.first + 1) / 2 * sign
        return Pair(value, r.second)
    }

    /**
     * Parse H.264 SPS (with or without 00 00 00 01 / 00 00 01 prefix) to extract width/height.
     * Returns null if parsing fails.
     */
    private fun parseSpsDimensions(spsNal: ByteArray): Pair<Int, Int>? {
        try {
            // Find start of RBSP (skip start code + NAL header byte)
            var ptr = 0
            if (spsNal.size >= 4 && spsNal[0] == 0.toByte() && spsNal[1] == 0.toByte() &&
                spsNal[2] == 0.toByte() && spsNal[3] == 1.toByte()) {
                ptr = 4
            } else if (spsNal.size >= 3 && spsNal[0] == 0.toByte() && spsNal[1] == 0.toByte() &&
                       spsNal[2] == 1.toByte()) {
                ptr = 3
            }
            // Skip NAL header byte (nal_unit_type + nal_ref_idc)
            ptr += 1
            // Needs profile_idc, the constraint byte and level_idc after the header. Otherwise
            // there is nothing to parse.
            if (spsNal.size < ptr + 3) return null

            val profile = spsNal[ptr].toInt() and 0xFF
            Log.i(TAG, "parseSpsDimensions: profile=$profile level=${spsNal[ptr + 2].toInt() and 0xFF} size=${spsNal.size}")

            // Skip profile_idc, constraint flags and level_idc
            var bitPos = (ptr + 3) * 8

            // seq_parameter_set_id (Exp-Golomb)
            var r = readUe(spsNal, bitPos)
            bitPos = r.second

            // For high profiles, parse high profile fields
            val highProfile = profile == 100 || profile == 110 ||
                    profile == 122 || profile == 244 || profile == 44 ||
                    profile == 83 || profile == 86 || profile == 118 ||
                    profile == 128 || profile == 138 || profile == 139 ||
                    profile == 134 || profile == 135
            var chromaFormat = 1 // default 4:2:0
            if (highProfile) {
                // chroma_format_idc
                r = readUe(spsNal, bitPos)
                chromaFormat = r.first
                bitPos = r.second
                if (chromaFormat == 3) {
                    // separate_colour_plane_flag
                    val s = readBits(spsNal, bitPos, 1)
                    bitPos = s.second
                }
                // bit_depth_luma_minus8
                r = readUe(spsNal, bitPos)
                bitPos = r.second
                // bit_depth_chroma_minus8
                r = readUe(spsNal, bitPos)
                bitPos = r.second
                // qpprime_y_zero_transform_bypass_flag
                val b = readBits(spsNal, bitPos, 1)
                bitPos = b.second
                // seq_scaling_matrix_present_flag
                val sml = readBits(spsNal, bitPos, 1)
                bitPos = sml.second
                // Scaling lists have variable length, and they are not walked here. Without them
                // the later fields can't be located, so the caller falls back to 1280x720.
                if (sml.first == 1) {
                    // Scaling lists are not parsed; give up
                    Log.i(TAG, "parseSpsDimensions: scaling lists present, skipping")
                    Log.w(TAG, "parseSpsDimensions: scaling matrices not fully parsed, using fallback")
                    return null
                }
            }

            // log2_max_frame_num_minus4
            r = readUe(spsNal, bitPos)
            bitPos = r.second
            // pic_order_cnt_type
            r = readUe(spsNal, bitPos)
            val pocType = r.first
            bitPos = r.second
            if (pocType == 0) {
                // log2_max_pic_order_cnt_lsb_minus4
                r = readUe(spsNal, bitPos)
                bitPos = r.second
            } else if (pocType == 1) {
                val dFlag = readBits(spsNal, bitPos, 1)
                bitPos = dFlag.second
                r = readSe(spsNal, bitPos) // offset_for_non_ref_pic
                bitPos = r.second
                r = readSe(spsNal, bitPos) // offset_for_top_to_bottom_field
                bitPos = r.second
                r = readUe(spsNal, bitPos) // num_ref_frames_in_pic_order_cnt_cycle
                val nCyc = r.first
                bitPos = r.second
                for (i in 0 until nCyc) {
                    r = readSe(spsNal, bitPos) // offset_for_ref_frame[i]
                    bitPos = r.second
                }
            }

            // max_num_ref_frames
            r = readUe(spsNal, bitPos)
            bitPos = r.second

            // gaps_in_frame_num_value_allowed_flag
            val gaps = readBits(spsNal, bitPos, 1)
            bitPos = gaps.second

            // pic_width_in_mbs_minus_1
            r = readUe(spsNal, bitPos)
            val picWidthInMbs = r.first
            bitPos = r.second

            // pic_height_in_map_units_minus_1
            r = readUe(spsNal, bitPos)
            val picHeightInMapUnits = r.first
            bitPos = r.second

            // frame_mbs_only_flag
            val fmo = readBits(spsNal, bitPos, 1)
            val frameMbsOnly = fmo.first
            bitPos = fmo.second
            var picHeightInMbs = picHeightInMapUnits + 1
            if (frameMbsOnly != 1) {
                // frame_mbs_only_flag == 0: field coding
                val mbAff = readBits(spsNal, bitPos, 1)
                bitPos = mbAff.second
                // With field coding each map unit is a field pair, so the luma height in
                // macroblocks is doubled.
                picHeightInMbs = (picHeightInMapUnits + 1) * 2
            }

            // direct_8x8_inference_flag
            val direct8x8 = readBits(spsNal, bitPos, 1)
            bitPos = direct8x8.second

            // frame_cropping_flag
            val cropFlag = readBits(spsNal, bitPos, 1)
            val frameCropping = cropFlag.first
            bitPos = cropFlag.second

            // Sizes are in 16-pixel macroblocks. pic_width_in_mbs_minus_1 = 119 gives 120 * 16 =
            // 1920. Height map units minus 1 = 67 gives 68 * 16 = 1088 before cropping.
            var width = (picWidthInMbs + 1) * 16
            var height = picHeightInMbs * 16

            if (frameCropping == 1) {
                // crop offsets (left, right, top, bottom)
                r = readUe(spsNal, bitPos); val cropLeft = r.first; bitPos = r.second
                r = readUe(spsNal, bitPos); val cropRight = r.first; bitPos = r.second
                r = readUe(spsNal, bitPos); val cropTop = r.first; bitPos = r.second
                r = readUe(spsNal, bitPos); val cropBottom = r.first; bitPos = r.second

                // Determine chroma crop factor
                val cropUnitX = if (chromaFormat == 0) 1 else if (chromaFormat == 3) 1 else 2
                val cropUnitY = (if (chromaFormat == 0 || chromaFormat == 2 || chromaFormat == 3) 1 else 2) * (2 - frameMbsOnly)

                width -= (cropLeft + cropRight) * cropUnitX
                height -= (cropTop + cropBottom) * cropUnitY
            }

            // Round down to even
            if (width % 2 != 0) width -= 1
            if (height % 2 != 0) height -= 1

            Log.i(TAG, "parseSpsDimensions: parsed ${width}x$height (coded=${(picWidthInMbs+1)*16}x${picHeightInMbs*16})")
            return Pair(width, height)
        } catch (e: Exception) {
            Log.w(TAG, "parseSpsDimensions: error: ${e.message}", e)
            return null
        }
    }

    // ─── Decoder init ──────────────────────────────────────────────────────────

    /**
     * Simple toast that logs to Android logcat (no Context needed).
     */
    private fun toast(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * Create and start the MediaCodec if it is not running yet.
     * Uses the resolution from the SPS if it can be parsed, otherwise 1280x720.
     */
    @Synchronized
    private fun ensureCodecStarted() {
        // Idempotent: once a codec exists, later SPS/PPS packets neither reconfigure it nor
        // re-feed the codec-config.
        if (codec != null) return
        // Codec created in this call, released if starting fails
        var created: MediaCodec? = null
        try {
            // Use resolution from SPS if available, otherwise default to 1280x720
            val currentSps = sps
            val (width, height) = if (currentSps != null) {
                val dims = parseSpsDimensions(currentSps)
                if (dims != null) {
                    Log.i(TAG, "ensureCodecStarted: SPS dimensions = ${dims.first}x${dims.second}")
                    dims
                } else {
                    Log.i(TAG, "ensureCodecStarted: SPS parsing failed, using 1280x720")
                    Pair(1280, 720)
                }
            } else {
                Log.i(TAG, "ensureCodecStarted: No SPS, using 1280x720")
                Pair(1280, 720)
            }
            Log.i(TAG, "ensureCodecStarted: surface=$surface valid=${surface.isValid} dims=${width}x${height}")
            val format = MediaFormat.createVideoFormat(MIME, width, height)
            val c = MediaCodec.createDecoderByType(MIME)
            created = c
            try {
                c.configure(format, surface, null, 0)
                Log.i(TAG, "ensureCodecStarted: configured with ${width}x${height}")
            } catch (e: Exception) {
                // The first codec is released before a second one is created with width and height
                // swapped. created tracks the latest one, so the outer catch releases only a codec
                // that is still live.
                Log.e(TAG, "configure failed with ${width}x${height}: ${e.message}", e)
                runCatching { c.release() }
                // Try swapped dims
                val swappedFormat = MediaFormat.createVideoFormat(MIME, height, width)
                Log.i(TAG, "Retrying configure with ${height}x${width}")
                val swappedCodec = MediaCodec.createDecoderByType(MIME)
                created = swappedCodec
                swappedCodec.configure(swappedFormat, surface, null, 0)
                Log.i(TAG, "ensureCodecStarted: configured with swapped ${height}x${width}")
                // Use swappedCodec for the rest of the method
                swappedCodec.start()
                // The codec is assigned and running is set before the decode thread starts.
                // Otherwise decodeLoop would see a null codec or a false flag and exit at once.
                this.codec = swappedCodec
                running.set(true)
                // Feed SPS/PPS codec-config
                rawSpsPps?.let { data ->
                    val idx = swappedCodec.dequeueInputBuffer(TIMEOUT_US)
                    if (idx >= 0) {
                        swappedCodec.getInputBuffer(idx)?.let { buf ->
                            buf.clear()
                            buf.put(data)
                            swappedCodec.queueInputBuffer(idx, 0, data.size, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                            Log.i(TAG, "Fed SPS/PPS as codec-config (${data.size}B)")
                        }
                    }
                }
                decodeThread = Thread(this::decodeLoop, "H264Decoder").apply { start() }
                toast("H264Decoder: 解码器已启动")
                return
            }
            c.start()
            this.codec = c
            running.set(true)
            // Feed SPS/PPS codec-config
            rawSpsPps?.let { data ->
                val idx = c.dequeueInputBuffer(TIMEOUT_US)
                if (idx >= 0) {
                    c.getInputBuffer(idx)?.let { buf ->
                        buf.clear()
                        buf.put(data)
                        c.queueInputBuffer(idx, 0, data.size, 0L, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
                        Log.i(TAG, "Fed SPS/PPS as codec-config (${data.size}B)")
                    }
                }
            }
            decodeThread = Thread(this::decodeLoop, "H264Decoder").apply { start() }
            toast("H264Decoder: 解码器已启动")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start H264Decoder: ${e.message}", e)
            val detail = "${e.javaClass.simpleName}: ${e.message}"
            toast("H264Decoder: 启动失败 $detail")
            // This covers a failure in create, configure, start or the retry, leaving codec null.
            // A later SPS/PPS packet will try again.
            created?.let { runCatching { it.release() } }
            running.set(false)
        }
    }

    // ─── Decode loop ──────────────────────────────────────────────────────────

    fun decodeLoop() {
        val info = MediaCodec.BufferInfo()
        while (running.get() && !Thread.interrupted()) {
            val c = codec ?: break
            try {
                // Feed frames from queue
                val frame = frameQueue.poll(50, TimeUnit.MILLISECONDS)
                if (frame != null) {
                    // The frame has already left the queue. If no input buffer frees up within
                    // TIMEOUT_US, it is not decoded.
                    val inIdx = c.dequeueInputBuffer(TIMEOUT_US)
                    if (inIdx >= 0) {
                        // A null buffer skips draining for this pass as well.
                        val buf = c.getInputBuffer(inIdx) ?: continue
                        buf.clear()
                        buf.put(frame.data)
                        // Timestamps come from the arrival time in microseconds, not from the
                        // stream.
                        val pts = System.nanoTime() / 1000L
                        c.queueInputBuffer(inIdx, 0, frame.data.size, pts, 0)
                    }
                }

                // Drain output frames
                var outIdx = c.dequeueOutputBuffer(info, TIMEOUT_US)
                var drained = 0
                // Renders at most 16 outputs per pass so feeding is not held up. A negative index
                // (try-later or format/buffer change) ends the drain.
                while (outIdx >= 0 && drained < 16) {
                    c.releaseOutputBuffer(outIdx, true)
                    outIdx = c.dequeueOutputBuffer(info, 0L)
                    drained++
                }
            } catch (e: Exception) {
                // After stop() clears running, errors from a stopping or released codec are not
                // logged.
                if (running.get()) Timber.w(e, "H264Decoder decode error")
            }
        }
        Timber.i("H264Decoder decode loop ended")
    }

    // ─── Public API ──────────────────────────────────────────────────────────

    /**
     * Feed protocol packet data to the decoder.
     *
     * @param payload Raw packet payload: [TAG][H264 data...].
     *   TAG values:
     *     TAG_SPS_PPS (1) — SPS+PPS codec-config only
     *     TAG_I_FRAME (2) — I-frame
     *     TAG_P_FRAME (3) — P-frame
     *   H264 data is passed to the codec as received.
     */
    fun feed(payload: ByteArray) {
        if (payload.isEmpty()) return

        val tag = payload[0]
        // Strips the tag byte. A one-byte payload yields empty H264 data.
        val h264Data = payload.copyOfRange(1, payload.size)

        // Tags other than the three below are ignored.
        when (tag) {
            TAG_SPS_PPS -> {
                // Config frame — store raw data for codec init
                Log.i(TAG, "feed: SPS/PPS received (${h264Data.size}B)")
                // The raw bytes are kept as sent, because they are what is fed as codec-config
                // when the codec starts.
                rawSpsPps = h264Data
                // Parse into SPS/PPS NAL units for codec init
                try {
                    extractSpsPps(h264Data)
                    ensureCodecStarted()
                    toast("H264Decoder: sps=${sps?.size}B pps=${pps?.size}B codec=${if(codec!=null)"已启动" else "未启动"}")
                } catch (e: Exception) {
                    Log.e(TAG, "SPS/PPS processing error", e)
                    toast("H264Decoder: 错误 ${e.message}")
                }
            }
            TAG_I_FRAME -> {
                // I-frames are queued even before the codec exists, so decoding can begin from a
                // keyframe once the codec is up.
                if (codec == null) {
                    Log.w(TAG, "feed: I-frame before codec configured, caching")
                    offerFrame(tag, h264Data)
                    return
                }
                offerFrame(tag, h264Data)
            }
            TAG_P_FRAME -> {
                // P-frames depend on earlier frames, so without a codec they are discarded rather
                // than queued.
                if (codec == null) {
                    // Too early for P-frames without codec config; drop.
                    return
                }
                offerFrame(tag, h264Data)
            }
        }
    }

    /**
     * Stop the decoder and release all resources.
     */
    @Synchronized
    fun stop() {
        // running is cleared first and the thread is interrupted to wake its poll. The join is
        // bounded to 100 ms, after which the codec is stopped and released.
        running.set(false)
        decodeThread?.interrupt()
        try { decodeThread?.join(100) } catch (_: InterruptedException) {}
        decodeThread = null
        frameQueue.clear()
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null; sps = null; pps = null
        Timber.i("H264Decoder stopped")
    }

}
