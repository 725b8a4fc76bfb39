package com.pridevia.core.domain.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * Controls on-device recording.
 */
interface RecordingRepository {
    /** True when a recording session is in progress. */
    val isRecording: StateFlow<Boolean>

    /** Elapsed milliseconds since recording started. */
    val elapsedMs: StateFlow<Long>

    /** Current output path, or null if no active session. */
    val outputPath: StateFlow<String?>

    /** Start recording into the given directory. */
    suspend fun startRecording(outputDir: String): Result<String>

    /** Stop recording. */
    suspend fun stopRecording(): Result<String>

    /** Pause the active recording. */
    suspend fun pauseRecording()

    /** Resume a paused recording. */
    suspend fun resumeRecording()
}
