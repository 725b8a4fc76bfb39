package com.pridevia.app.platform

import android.content.ContentValues
import android.content.Context
import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.solvinex.videorecorder.core.video.VideoCore
import com.solvinex.videorecorder.encoder.MediaMuxerWrapper
import com.pedro.encoder.input.audio.MicrophoneManager
import com.pedro.rtplibrary.rtmp.RtmpDisplay2
import com.pridevia.core.platform.AudioConfig
import com.pridevia.core.platform.PlatformRecording
import java.io.File
import java.nio.ByteBuffer
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Android recording implementation using VideoEngine.
 *
 * Records the mixed stream using VideoCore.startRecording(muxer), rotating to a
 * new file every 1GB, and keeps a rolling pre-record buffer of short segments.
 */
@Singleton
class AndroidRecording @Inject constructor(
    private val context: Context,
    private val videoEngine: VideoEngine,
    private val androidStreaming: AndroidStreaming,
    private val platformSurface: AndroidPlatformSurface,
) : PlatformRecording {

    private val _isRecording = MutableStateFlow(false)
    override val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    private val _currentDurationMs = MutableStateFlow(0L)
    override val currentDurationMs: StateFlow<Long> = _currentDurationMs.asStateFlow()

    private var outputFile: File? = null
    private var currentMuxer: MediaMuxerWrapper? = null
    private var durationJob: Job? = null

    /** Audio capture for recording muxer via VideoCore. */
    private var recordingAudio: AndroidAudio? = null

    // ── 1GB segment rotation ────────────────────────────────────────────

    /** Maximum file size per segment (1024 MB). */
    private val segmentSizeLimitBytes = 1024L * 1024L * 1024L

    /** Polling interval for file-size check during recording (ms). */
    private val segmentPollIntervalMs = 3_000L

    /** Current segment number (1-based). */
    private var segmentIndex = 0

    /** Session timestamp used for file naming. */
    private var sessionTimestamp: Long = 0L

    /** Output directory for the current recording session. */
    private var currentOutputDir: String? = null

    /** True while a segment rotation is in progress. */
    @Volatile
    private var isRotating = false

    /** Scope for segment monitoring and gallery save. */
    private val monitorScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Segment monitor job — cancelled on stopRecording. */
    private var segmentMonitorJob: Job? = null

    /**
     * Attach platform surfaces (deprecated — recording uses VideoCore directly).
     */
    fun attachDisplay(@Suppress("UNUSED_PARAMETER") display: RtmpDisplay2) {
        Timber.w("attachDisplay is deprecated — recording uses VideoCore directly")
    }

    override suspend fun startRecording(outputPath: String): Result<String> {
        // Every recording path needs VideoCore, which exists only after VideoEngine.prepare().
        if (videoEngine.getVideoCore() == null) {
            return Result.failure(IllegalStateException("VideoCore not initialized. Call VideoEngine.prepare() first."))
        }

        // Mutex: 全录与预录不能同时使用 VideoCore 编码器
        if (preRecordBuffering) {
            Timber.w("startRecording: pre-record buffer active, stopping it first (shared encoder)")
            stopPreRecordBuffer()
        }

        return withContext(Dispatchers.IO) {
            try {
                // Initialize segment state
                sessionTimestamp = System.currentTimeMillis()
                segmentIndex = 0
                currentOutputDir = outputPath
                isRotating = false

                // Create and start the first segment
                val file = startSegment()

                // Launch periodic file-size checker
                startSegmentMonitor()

                // Start duration tracking
                durationJob = monitorScope.launch {
                    // Duration counts 100 ms ticks rather than reading the wall clock. It is reset
                    // to 0 in stopRecording.
                    while (isActive) {
                        delay(100)
                        _currentDurationMs.value += 100
                    }
                }

                _isRecording.value = true
                Timber.d("Recording started: ${file.absolutePath} (1GB segment rotation enabled)")
                Result.success(file.absolutePath)
            } catch (e: Exception) {
                Timber.e(e, "Failed to start recording")
                // Cleanup on failure
                videoEngine.getVideoCore()?.let { it.stopRecording() }
                currentMuxer = null
                recordingAudio?.stop()
                recordingAudio = null
                durationJob?.cancel()
                durationJob = null
                _isRecording.value = false
                currentOutputDir = null
                Result.failure(e)
            }
        }
    }

    override suspend fun stopRecording(): Result<String> {
        durationJob?.cancel()
        durationJob = null
        segmentMonitorJob?.cancel()
        segmentMonitorJob = null

        return withContext(Dispatchers.IO) {
            // Wait for any in-flight segment rotation to complete before stopping
            val rotateWaitStart = System.currentTimeMillis()
            // Stopping during a rotation could race with startSegment(). The wait is capped at 10
            // s, checked every 100 ms.
            while (isRotating) {
                if (System.currentTimeMillis() - rotateWaitStart > 10_000L) {
                    Timber.w("stopRecording: timed out waiting for segment rotation")
                    break
                }
                delay(100)
            }

            try {
                // Snapshot current muxer reference (may have changed during rotation)
                val videoCore = videoEngine.getVideoCore()
                // The muxer is snapshotted before stopping so awaitStopped() waits on the segment
                // that is actually being finalized.
                val muxer = currentMuxer
                videoCore?.stopRecording()
                // This waits, up to 10 s, for the encoders to drain so the file is complete before
                // it is copied to the gallery.
                muxer?.awaitStopped(10_000L)
                currentMuxer = null

                // Stop audio capture
                try {
                    recordingAudio?.stop()
                } catch (e: Exception) {
                    Timber.w(e, "Error stopping recording audio")
                }
                recordingAudio = null

                _isRecording.value = false

                // This is only the last segment's path. Earlier segments were already saved during
                // rotation. It is "unknown" when no segment was ever created.
                val path = outputFile?.absolutePath ?: "unknown"
                _currentDurationMs.value = 0L

                // Save to gallery (Android-specific)
                outputFile?.let { file ->
                    if (file.exists()) {
                        saveToGallery(file)
                    }
                }

                Timber.d("Recording stopped: $path (total segments: $segmentIndex)")

                // Reset segment state for next session
                segmentIndex = 0

                Result.success(path)
            } catch (e: Exception) {
                Timber.e(e, "Error stopping recording")
                Result.failure(e)
            }
        }
    }

    /**
     * Pause is only logged. The recording and duration timer keep running.
     */
    override suspend fun pauseRecording() {
        // VideoCore doesn't support pause/resume for recording
        Timber.w("Recording pause is not supported by VideoCore; recording continues")
    }

    override suspend fun resumeRecording() {
        // No-op when pause is not supported
        Timber.d("Recording resume is a no-op (pause not supported)")
    }

    /**
     * Rotate to a new segment when the current file reaches [segmentSizeLimitBytes] (1GB).
     *
     * Sequence:
     * 1. Mark [isRotating] = true to block concurrent rotations
     * 2. Stop previous VideoCore recording + stop previous AndroidAudio
     * 3. Start a new segment (new muxer, new AndroidAudio)
     * 4. Save previous segment to gallery (background, non-blocking)
     *
     * On any error during new segment creation, the recording state is set to stopped.
     */
    private suspend fun rotateSegment() {
        // The flag stops a second rotation from starting while one is running. The monitor loop
        // also skips its check while the flag is set.
        if (isRotating) return
        isRotating = true

        try {
            withContext(Dispatchers.IO) {
                val videoCore = videoEngine.getVideoCore()

                // Capture previous resources for gallery save
                val prevFile = outputFile
                // Both are captured before startSegment() overwrites outputFile and currentMuxer.
                val prevMuxer = currentMuxer

                // 1. Stop previous segment
                try {
                    videoCore?.stopRecording()
                } catch (e: Exception) {
                    Timber.w(e, "Error stopping segment during rotation")
                }
                try {
                    recordingAudio?.stop()
                } catch (e: Exception) {
                    Timber.w(e, "Error stopping previous segment audio during rotation")
                } finally {
                    recordingAudio = null
                }

                // 2. Create new segment (throws on failure — caught by outer catch)
                startSegment()

                // 3. Save previous segment to gallery in background (non-blocking)
                if (prevFile != null && prevFile.exists()) {
                    // The old file is saved in the background so the new segment starts without
                    // waiting for the old muxer to drain.
                    monitorScope.launch {
                        // Wait for the old muxer to stop (encoders drain)
                        if (prevMuxer != null) {
                            try {
                                // The gallery copy must wait until the old muxer has finished
                                // writing, or a partial file would be copied.
                                prevMuxer.awaitStopped(10_000L)
                            } catch (e: Exception) {
                                Timber.w(e, "Rotated segment: error waiting for muxer to stop")
                            }
                        }

                        if (prevFile.exists()) {
                            saveToGallery(prevFile)
                        }

                        Timber.d("Segment finalized: ${prevFile.name}")
                    }
                }
            }

            Timber.d("Recording rotated to segment ${segmentIndex} (1GB reached)")
        } catch (e: Exception) {
            Timber.e(e, "Failed to rotate recording segment")
            // Marking recording as stopped makes the monitor loop stop trying to rotate, because
            // it checks _isRecording.
            _isRecording.value = false
            // Outer caller (monitor loop) continues — no crash
        } finally {
            // The flag is always cleared, even on failure, so stopRecording's wait loop does not
            // block for its full timeout.
            isRotating = false
        }
    }

    /**
     * Start a new recording segment:
     * 1. Calculate output file path
     * 2. Create MediaMuxerWrapper
     * 3. Call VideoCore.startRecording(muxer)
     * 4. Create AndroidAudio, attach to new muxer, and start audio capture
     */
    private suspend fun startSegment(): File {
        val videoCore = videoEngine.getVideoCore()
            ?: throw IllegalStateException("VideoCore not initialized")
        val dir = currentOutputDir
            ?: throw IllegalStateException("output dir not set")

        File(dir).mkdirs()
        // The index is incremented before naming. The first file is recording_<ts>.mp4, the second
        // recording_<ts>_part2.mp4, and so on.
        segmentIndex++
        val suffix = if (segmentIndex > 1) "_part${segmentIndex}" else ""
        val file = File(dir, "recording_${sessionTimestamp}${suffix}.mp4")

        // Create MediaMuxerWrapper for the new file
        val muxer = MediaMuxerWrapper(file.absolutePath)
        // Two tracks are expected, video plus the audio that AndroidAudio adds. If audio setup
        // fails, the count is lowered to 1 below.
        muxer.setTrackCount(2) // video + audio
        currentMuxer = muxer

        // On failure, currentMuxer is cleared so that stop paths do not wait on a muxer that never
        // started.
        val started = videoCore.startRecording(muxer)
        if (!started) {
            currentMuxer = null
            throw RuntimeException("VideoCore.startRecording returned false")
        }

        // Start AndroidAudio and attach to the recording muxer.
        // When BT mic mode is enabled, prefer the Bluetooth mic device.
        try {
            val audio = AndroidAudio()
            audio.attachMuxer(muxer)
            audio.prepare(AudioConfig())

            if (androidStreaming.isBluetoothMicEnabled()) {
                val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val btDevice = MicrophoneManager.findBluetoothMic(am)
                if (btDevice != null) {
                    audio.setPreferredDevice(btDevice)
                }
            }

            audio.start()
            recordingAudio = audio
            Timber.d("AndroidAudio connected to recording muxer (bluetooth=${androidStreaming.isBluetoothMicEnabled()})")
        } catch (e: Exception) {
            Timber.w(e, "Failed to connect AndroidAudio to muxer, recording will be video-only")
            try {
                // Lowering the count to 1 lets the muxer go on with the video track alone.
                muxer.setTrackCount(1)
            } catch (reset: Throwable) {
                // ignore
            }
        }

        outputFile = file
        Timber.d("Recording segment $segmentIndex started: ${file.absolutePath}")
        return file
    }

    /**
     * Launch a background loop that checks the current segment file size every
     * [segmentPollIntervalMs]. When the file reaches [segmentSizeLimitBytes],
     * triggers a segment rotation.
     */
    private fun startSegmentMonitor() {
        segmentMonitorJob?.cancel()
        segmentMonitorJob = monitorScope.launch {
            while (isActive) {
                delay(segmentPollIntervalMs)
                if (!isRotating && _isRecording.value) {
                    // No current file means nothing to measure yet, so this poll is skipped.
                    val file = outputFile ?: continue
                    // If the size cannot be read, it counts as 0, so no rotation happens on that
                    // poll.
                    val fileSize = try {
                        file.length()
                    } catch (e: Throwable) {
                        0L
                    }
                    // The size is checked only every 3 s, so a segment can grow past 1 GB by up to
                    // about 3 s of data before it rotates.
                    if (fileSize >= segmentSizeLimitBytes) {
                        rotateSegment()
                    }
                }
            }
        }
    }

    // ── Pre-record buffer (预录) ─────────────────────────────────────────

    /** Pre-record staging directory (cache/prerecord_tmp). */
    private var preRecordDir: File? = null

    /** Counter used to name pre-record segment files. */
    private var preRecordSegmentIndex = 0

    /** Completed pre-record segment files (oldest first). */
    private val preRecordSegments = mutableListOf<File>()

    /**
     * Total pre-record duration in milliseconds.
     * Default: 20000ms (20 seconds). Valid values: 15000, 20000, 25000, 30000.
     */
    private var preRecordTotalDurationMs: Long = 20_000L

    /** Each pre-record segment duration in ms. 5 seconds per segment. */
    private val preRecordSegmentDurationMs: Long = 5_000L

    /** Post-trigger continuation duration in ms. */
    private val preRecordPostTriggerMs: Long = 5_000L

    /** True while pre-record buffer is running. */
    @Volatile
    private var preRecordBuffering = false

    /** True while trigger/stop operations are in progress. */
    @Volatile
    private var isTriggeringPreRecord = false

    /** True while the rolling loop is rotating a pre-record segment. */
    @Volatile
    private var isRotatingPreRecord = false

    /** Lock for pre-record queue operations. */
    private val preRecordLock = Any()

    /** Pre-record buffer monitoring job. */
    private var preRecordBufferJob: Job? = null

    /** Number of pre-record segments to keep in queue (before trigger). */
    private fun getPreRecordKeepCount(): Int {
        // Keeps (total − post-trigger) / segment length segments, at least one. For example, 20000
        // ms gives (20000 − 5000) / 5000 = 3 segments, 15000 ms gives 2, and 30000 ms gives 5. The
        // 5 s post-trigger segment then brings the saved clip up to roughly the chosen total.
        return ((preRecordTotalDurationMs - preRecordPostTriggerMs) / preRecordSegmentDurationMs).toInt()
            .coerceAtLeast(1)
    }

    override val isPreRecordBuffering: Boolean
        get() = preRecordBuffering

    override val isPreRecordBufferReady: Boolean
        get() = preRecordSegments.size >= getPreRecordKeepCount()

    /**
     * Set pre-record duration before starting the buffer.
     * Valid values: 15, 20, 25 or 30 seconds.
     */
    fun setPreRecordDuration(durationMs: Long) {
        val validDurations = listOf(15_000L, 20_000L, 25_000L, 30_000L)
        if (durationMs in validDurations) {
            preRecordTotalDurationMs = durationMs
            Timber.d("Pre-record duration set to ${durationMs}ms (keep ${getPreRecordKeepCount()} segments)")
        } else {
            Timber.w("Invalid pre-record duration: $durationMs, keeping current ${preRecordTotalDurationMs}ms")
        }
    }

    override suspend fun startPreRecordBuffer(): Result<Unit> {
        // Calling this again while buffering is a no-op success.
        if (preRecordBuffering) return Result.success(Unit)
        // Pre-record cannot run while a full recording is in progress, because the encoder is
        // shared.
        if (_isRecording.value) return Result.failure(
            IllegalStateException("全录进行中，无法开启预录（互斥）")
        )
        if (videoEngine.getVideoCore() == null) {
            return Result.failure(IllegalStateException("VideoCore not initialized"))
        }

        return withContext(Dispatchers.IO) {
            try {
                val dir = File(context.cacheDir, "prerecord_tmp")
                dir.mkdirs()
                // Clean up any leftover files
                dir.listFiles()?.forEach { it.delete() }
                preRecordDir = dir
                preRecordSegments.clear()
                preRecordSegmentIndex = 0
                // The flag is set before the camera wait, so a concurrent stopPreRecordBuffer()
                // sees the buffer as running and shuts it down.
                preRecordBuffering = true

                // Wait for camera layer to be active
                val waitStart = System.currentTimeMillis()
                val maxWaitMs = 15_000L
                // This waits up to 15 s, in 100 ms steps, for a camera layer. Buffering starts
                // even if none appears.
                while (System.currentTimeMillis() - waitStart < maxWaitMs) {
                    if (platformSurface.hasActiveLayers()) {
                        Timber.d("startPreRecordBuffer: camera layer ready after ${System.currentTimeMillis() - waitStart}ms")
                        break
                    }
                    delay(100)
                }
                if (!platformSurface.hasActiveLayers()) {
                    Timber.w("startPreRecordBuffer: camera layer not ready after ${maxWaitMs}ms timeout, starting anyway")
                }

                if (!preRecordBuffering) {
                    return@withContext Result.failure(IllegalStateException("Pre-record buffer stopped during start"))
                }
                startPreRecordSegment()
                if (!preRecordBuffering) {
                    runCatching { videoEngine.getVideoCore()?.stopRecording() }
                    runCatching { recordingAudio?.stop() }
                    recordingAudio = null
                    currentMuxer = null
                    return@withContext Result.failure(IllegalStateException("Pre-record buffer stopped during start"))
                }

                // Launch rolling loop: start a new segment every segment duration
                preRecordBufferJob = monitorScope.launch {
                    // Every 5 s the current segment is closed into the queue and a new one starts.
                    // Rotation is skipped while a trigger owns the encoder.
                    while (preRecordBuffering) {
                        delay(preRecordSegmentDurationMs)
                        if (!preRecordBuffering) break
                        val claimed = synchronized(preRecordLock) {
                            if (isTriggeringPreRecord || !preRecordBuffering) false
                            else { isRotatingPreRecord = true; true }
                        }
                        if (!claimed) continue
                        try {
                            rotatePreRecordSegment()
                        } finally {
                            isRotatingPreRecord = false
                        }
                    }
                }

                Timber.d("Pre-record buffer started (keep ${getPreRecordKeepCount()}x${preRecordSegmentDurationMs}ms)")
                Result.success(Unit)
            } catch (e: Exception) {
                Timber.e(e, "Failed to start pre-record buffer")
                preRecordBuffering = false
                Result.failure(e)
            }
        }
    }

    override suspend fun stopPreRecordBuffer(): Result<Unit> {
        // Only the caller that flips the flag from true to false goes on to shut down.
        synchronized(preRecordLock) {
            if (!preRecordBuffering) return Result.success(Unit)
            preRecordBuffering = false
        }

        // Cancel monitoring loop
        preRecordBufferJob?.cancel()
        preRecordBufferJob = null

        return withContext(Dispatchers.IO) {
            try {
                // Wait for any in-progress trigger operation to complete
                val waitStart = System.currentTimeMillis()
                // A trigger or rolling rotation in progress restarts the encoder, so stopping
                // waits for it, capped at 15 s.
                while (isTriggeringPreRecord || isRotatingPreRecord) {
                    if (System.currentTimeMillis() - waitStart > 15_000L) {
                        Timber.w("stopPreRecordBuffer: timed out waiting for trigger merge")
                        break
                    }
                    delay(100)
                }

                recordingAudio?.stop()
                recordingAudio = null

                // Stop the encoder pipeline
                val videoCore = videoEngine.getVideoCore()
                try {
                    videoCore?.stopRecording()
                } catch (e: Exception) {
                    Timber.w(e, "stopRecording during pre-record stop")
                }
                currentMuxer = null

                // Clean up files
                preRecordSegments.forEach { runCatching { it.delete() } }
                preRecordSegments.clear()
                preRecordDir?.listFiles()?.forEach { runCatching { it.delete() } }

                Timber.d("Pre-record buffer stopped")
                Result.success(Unit)
            } catch (e: Exception) {
                Timber.e(e, "Error stopping pre-record buffer")
                Result.failure(e)
            }
        }
    }

    override suspend fun triggerPreRecord(): Result<String> {
        if (!preRecordBuffering) {
            return Result.failure(IllegalStateException("预录缓冲未开启"))
        }

        // Only one trigger runs at a time. The check and the set happen together under the lock.
        synchronized(preRecordLock) {
            if (isTriggeringPreRecord) {
                return Result.failure(IllegalStateException("正在保存预录，请稍候"))
            }
            isTriggeringPreRecord = true
        }

        return withContext(Dispatchers.IO) {
            var tempFiles: List<File> = emptyList()
            try {
                while (isRotatingPreRecord) {
                    delay(50)
                }
                val videoCore = videoEngine.getVideoCore()

                // 1. Stop current encoder pipeline (finalizes the in-progress segment)
                try {
                    videoCore?.stopRecording()
                } catch (e: Exception) {
                    Timber.w(e, "stopRecording during trigger")
                }
                recordingAudio?.stop()
                recordingAudio = null

                // 2. Roll the in-progress segment into the queue
                val currentFile = outputFile
                if (currentFile != null && currentFile.exists()) {
                    preRecordSegments.add(currentFile)
                }

                // 3. Take the last N segments from the queue
                val segmentsToSave = preRecordSegments.takeLast(getPreRecordKeepCount())
                preRecordSegments.clear()

                // 4. Restart encoder pipeline for post-trigger segment
                val postTriggerFile = startPreRecordSegment()

                // 5. Wait for post-trigger duration
                val postStart = System.currentTimeMillis()
                // The post-trigger segment records for 5 s, or less if the buffer is stopped
                // during the wait.
                while (System.currentTimeMillis() - postStart < preRecordPostTriggerMs) {
                    if (!preRecordBuffering) break
                    delay(200)
                }

                // 6. Stop post-trigger segment
                try {
                    videoCore?.stopRecording()
                } catch (e: Exception) {
                    Timber.w(e, "stopRecording post-trigger")
                }
                val postMuxerRef = currentMuxer
                postMuxerRef?.awaitStopped(10_000L)
                currentMuxer = null
                recordingAudio?.stop()
                recordingAudio = null

                // 7. Concatenate all segments into final MP4
                val allFiles = segmentsToSave + listOf(postTriggerFile).filter { it.exists() }
                tempFiles = allFiles
                val outputFile = File(preRecordDir, "prerecord_${System.currentTimeMillis()}.mp4")
                // The merged output is also a temporary file. It is deleted once it has been
                // copied to both galleries.
                tempFiles = tempFiles + outputFile

                val merged = mergeMp4Segments(allFiles, outputFile)
                if (!merged || !outputFile.exists()) {
                    throw RuntimeException("MP4 合并失败")
                }

                // 8. Copy to app gallery
                var savedGalleryFile: File? = null
                // getExternalFilesDir() returns null when shared storage is unavailable, and then
                // no app copy is made.
                val galleryDir = context.getExternalFilesDir(null)
                if (galleryDir != null) {
                    savedGalleryFile = File(galleryDir, outputFile.name)
                    try {
                        outputFile.inputStream().use { input ->
                            savedGalleryFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                        Timber.d("Pre-record saved to app gallery: ${savedGalleryFile.absolutePath}")
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to copy pre-record to app gallery")
                        savedGalleryFile = null
                    }
                }

                // 9. Save to system gallery
                saveToGallery(outputFile)

                // Clean up temp files
                tempFiles.forEach { f -> runCatching { f.delete() } }

                // The result depends only on the app-folder copy. The system gallery save above
                // may have succeeded either way.
                if (savedGalleryFile == null) {
                    Result.failure(IllegalStateException("Failed to copy pre-record to app gallery"))
                } else {
                    val uriString = Uri.fromFile(savedGalleryFile).toString()
                    Timber.d("Pre-record triggered: saved ${allFiles.size} segments → $uriString")
                    Result.success(uriString)
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to trigger pre-record")
                // Clean up any temp files
                tempFiles.forEach { f -> runCatching { f.delete() } }
                Result.failure(e)
            } finally {
                // Restart pre-record buffer for next trigger
                val shouldRestart: Boolean
                // Buffering restarts only if no stop happened during the trigger. The flag is read
                // under the same lock that stopPreRecordBuffer uses.
                synchronized(preRecordLock) {
                    shouldRestart = preRecordBuffering
                }
                if (shouldRestart) {
                    try {
                        startPreRecordSegment()
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to restart pre-record buffer after trigger")
                    }
                }

                // This is cleared last, so the rolling loop and stopPreRecordBuffer do not touch
                // the encoder until the restart above has finished.
                isTriggeringPreRecord = false
            }
        }
    }

    /**
     * Start a new pre-record segment.
     */
    private suspend fun startPreRecordSegment(): File {
        val videoCore = videoEngine.getVideoCore()
            ?: throw IllegalStateException("VideoCore not initialized")
        val dir = preRecordDir
            ?: throw IllegalStateException("pre-record dir not set")

        // Stop and release old audio before creating new one
        recordingAudio?.let { audio ->
            try { audio.stop() } catch (e: Exception) {
                Timber.w(e, "Cleaning up stale recordingAudio before new segment")
            }
        }
        recordingAudio = null

        preRecordSegmentIndex++
        val file = File(dir, "prbuf_${preRecordSegmentIndex}.mp4")
        Timber.d("startPreRecordSegment: creating segment #$preRecordSegmentIndex: ${file.name}")

        val muxer = MediaMuxerWrapper(file.absolutePath)
        muxer.setTrackCount(2)
        currentMuxer = muxer

        val started = videoCore.startRecording(muxer)
        if (!started) {
            currentMuxer = null
            throw RuntimeException("VideoCore.startRecording returned false")
        }
        Timber.d("startPreRecordSegment: VideoCore.startRecording returned true")

        // Start audio for this segment
        try {
            val audio = AndroidAudio()
            audio.attachMuxer(muxer)
            audio.prepare(AudioConfig())
            audio.start()
            recordingAudio = audio
        } catch (e: Exception) {
            Timber.w(e, "Failed to connect AndroidAudio to pre-record muxer")
            try { muxer.setTrackCount(1) } catch (_: Throwable) {}
        }

        outputFile = file
        return file
    }

    /**
     * Rotate pre-record segment: stop current, keep in queue, start new.
     * Removes completed segments beyond the keep count.
     */
    private suspend fun rotatePreRecordSegment() {
        withContext(Dispatchers.IO) {
            val videoCore = videoEngine.getVideoCore()

            Timber.d("rotatePreRecordSegment: stopping recording, segment count before=${preRecordSegments.size}")
            try {
                videoCore?.stopRecording()
            } catch (e: Exception) {
                Timber.w(e, "stopRecording during rotate")
            }

            // Record completed segment
            val prevFile = outputFile
            if (prevFile != null && prevFile.exists()) {
                preRecordSegments.add(prevFile)
                Timber.d("rotatePreRecordSegment: added ${prevFile.name} to queue, queue size=${preRecordSegments.size}")
            }

            // Remove oldest if we exceed keep count
            while (preRecordSegments.size > getPreRecordKeepCount()) {
                val old = preRecordSegments.removeAt(0)
                Timber.d("rotatePreRecordSegment: removing old segment ${old.name}")
                runCatching { old.delete() }
            }

            recordingAudio?.stop()
            recordingAudio = null

            startPreRecordSegment()
        }
    }

    /**
     * Concatenate multiple MP4 segment files into a single output file by
     * remuxing their samples with MediaMuxer, shifting each segment's
     * timestamps to follow the previous one.
     */
    private suspend fun mergeMp4Segments(segments: List<File>, output: File): Boolean {
        // An empty list produces no output file and reports failure.
        if (segments.isEmpty()) return false
        return withContext(Dispatchers.IO) {
            if (output.exists()) output.delete()

            // For a single segment, just copy
            if (segments.size == 1) {
                // A single segment needs no remuxing, so its bytes are copied as-is.
                return@withContext segments[0].copyTo(output, overwrite = true).let { true }
            }

            // Concatenate segments using MediaMuxer
            val muxer = MediaMuxer(
                output.absolutePath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )

            var videoTrack = -1
            var audioTrack = -1
            // Each later segment's samples are shifted by the sum of the earlier segments' largest
            // sample times. For example, if segment 1's last sample is at 4_980_000 µs, segment
            // 2's sample at 0 is written at 4_980_000 µs.
            var totalPtsOffsetUs = 0L // cumulative duration across segments
            // This one 1 MB buffer and one BufferInfo are reused for every sample of every track
            // and segment.
            val buffer = ByteBuffer.allocate(1 shl 20) // 1 MB
            val bufferInfo = MediaCodec.BufferInfo()

            try {
                for ((index, segment) in segments.withIndex()) {
                    // Map tracks: extractor track -> muxer track
                    val trackMap = mutableMapOf<Int, Int>()
                    val extractor = MediaExtractor()
                    try {
                        extractor.setDataSource(segment.absolutePath)
                        for (i in 0 until extractor.trackCount) {
                            val format = extractor.getTrackFormat(i)
                            val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                            val isVideo = mime.startsWith("video/")
                            val isAudio = mime.startsWith("audio/")
                            if (!isVideo && !isAudio) continue

                            // Only the first segment defines the output tracks. Later segments map
                            // their tracks by kind (video or audio), so a kind missing from the
                            // first segment is dropped from every later one.
                            if (index == 0) {
                                // First segment — add track to muxer
                                val muxerTrack = muxer.addTrack(format)
                                trackMap[i] = muxerTrack
                                if (isVideo) videoTrack = muxerTrack
                                if (isAudio) audioTrack = muxerTrack
                            } else {
                                // Subsequent segments — map to existing track
                                val existingTrack = if (isVideo) videoTrack else audioTrack
                                if (existingTrack >= 0) {
                                    trackMap[i] = existingTrack
                                }
                            }
                        }
                    } finally {
                        extractor.release()
                    }

                    // Start muxer after all tracks of the first segment are added
                    if (index == 0) {
                        // MediaMuxer requires every track to be added before start(), so start()
                        // comes only after the first segment's tracks are all registered.
                        muxer.start()
                    }

                    // Copy each track; the next segment starts after this segment's last sample
                    var segmentDurationUs = 0L
                    for ((srcTrack, outTrack) in trackMap) {
                        val lastSampleUs = copySegmentTrack(
                            segment, srcTrack, muxer, outTrack, totalPtsOffsetUs, buffer, bufferInfo
                        )
                        // The offset for the next segment is the largest last-sample time across
                        // the tracks, so neither audio nor video overlaps it.
                        if (lastSampleUs != null && lastSampleUs > segmentDurationUs) {
                            segmentDurationUs = lastSampleUs
                        }
                    }
                    totalPtsOffsetUs += segmentDurationUs
                }

                muxer.stop()
                muxer.release()
                true
            } catch (e: Exception) {
                Timber.e(e, "Failed to merge MP4 segments")
                // stop() can throw when the muxer never started or wrote nothing. Any error here
                // is ignored so the partial output can still be deleted.
                try { muxer.stop() } catch (_: Exception) {}
                try { muxer.release() } catch (_: Exception) {}
                output.delete()
                false
            }
        }
    }

    /**
     * Copy all samples of one track of [seg] into [muxer], shifting timestamps by
     * [ptsOffsetUs]. Returns the largest source sample time, or null if the track is empty.
     */
    private fun copySegmentTrack(
        seg: File,
        srcTrack: Int,
        muxer: MediaMuxer,
        outTrack: Int,
        ptsOffsetUs: Long,
        buffer: ByteBuffer,
        info: MediaCodec.BufferInfo,
    ): Long? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(seg.absolutePath)
            extractor.selectTrack(srcTrack)
            var lastSampleTimeUs: Long? = null
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the selected track. The return value is null
                // when the track had no samples.
                if (size < 0) {
                    return lastSampleTimeUs
                }
                val sampleTime = extractor.sampleTime
                info.offset = 0
                info.size = size
                info.presentationTimeUs = ptsOffsetUs + sampleTime
                info.flags = extractor.sampleFlags
                muxer.writeSampleData(outTrack, buffer, info)
                if (lastSampleTimeUs == null || sampleTime > lastSampleTimeUs) {
                    lastSampleTimeUs = sampleTime
                }
                extractor.advance()
            }
        } finally {
            runCatching { extractor.release() }
        }
    }

    /**
     * Save the recorded file to the device's movies directory via MediaStore.
     */
    private suspend fun saveToGallery(file: File) {
        withContext(Dispatchers.IO) {
            try {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/PrideVia")
                    // IS_PENDING = 1 hides the entry from other apps until the copy finishes and
                    // the flag is set back to 0.
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }

                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: return@withContext

                resolver.openOutputStream(uri)?.use { output ->
                    file.inputStream().use { input ->
                        input.copyTo(output)
                    }
                }

                contentValues.clear()
                contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)

                Timber.d("Recording saved to gallery: $uri")
            } catch (e: Exception) {
                Timber.e(e, "Failed to save recording to gallery")
            }
        }
    }
}
