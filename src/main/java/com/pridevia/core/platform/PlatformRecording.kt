package com.pridevia.core.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * PlatformRecording encapsulates the recording and pre-record buffer system.
 */
interface PlatformRecording {
    /**
     * Whether the pre-record buffer is currently running.
     */
    val isPreRecordBuffering: Boolean

    /**
     * Whether the pre-record buffer is ready.
     */
    val isPreRecordBufferReady: Boolean

    /**
     * Whether recording is active.
     */
    val isRecording: StateFlow<Boolean>

    /**
     * Elapsed recording time in milliseconds as a StateFlow.
     */
    val currentDurationMs: StateFlow<Long>

    // ── Pre-Recording Buffer ──

    /**
     * Start the pre-record buffer.
     */
    suspend fun startPreRecordBuffer(): Result<Unit>

    /**
     * Stop the pre-record buffer.
     */
    suspend fun stopPreRecordBuffer(): Result<Unit>

    // ── Recording Triggers ──

    /**
     * Trigger a recording from the pre-record buffer.
     */
    suspend fun triggerPreRecord(): Result<String>

    /**
     * Start primary recording to the specified output path.
     *
     * @param outputPath Absolute path for the output file.
     */
    suspend fun startRecording(outputPath: String): Result<String>

    /**
     * Pause the current recording.
     */
    suspend fun pauseRecording()

    /**
     * Resume the current recording after [pauseRecording].
     */
    suspend fun resumeRecording()

    /**
     * Stop recording.
     */
    suspend fun stopRecording(): Result<String>
}
