/*
 * Wraps AndroidRecording as the RecordingRepository, passing its recording flag and duration flows
 * straight through and tracking only the output path itself. startRecording stores the path from a
 * successful result and stopRecording clears it on success; failed results leave the path as it
 * was. Pause and resume are forwarded with no state kept here.
 */
package com.pridevia.app.data.repository

import com.pridevia.app.platform.AndroidRecording
import com.pridevia.core.domain.repository.RecordingRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android-specific implementation of RecordingRepository.
 * Delegates to AndroidRecording for recording and recording state.
 */
@Singleton
class AndroidRecordingRepository @Inject constructor(
    private val androidRecording: AndroidRecording
) : RecordingRepository {

    /**
     * Assigned directly from AndroidRecording, so these values are produced there, not by this
     * class.
     */
    override val isRecording: StateFlow<Boolean> = androidRecording.isRecording
    override val elapsedMs: StateFlow<Long> = androidRecording.currentDurationMs

    private val _outputPath = MutableStateFlow<String?>(null)
    override val outputPath: StateFlow<String?> = _outputPath.asStateFlow()

    override suspend fun startRecording(outputDir: String): Result<String> {
        // The Result goes back to the caller unchanged; on success its value also becomes
        // outputPath.
        return androidRecording.startRecording(outputDir).also { result ->
            if (result.isSuccess) _outputPath.value = result.getOrNull()
        }
    }

    override suspend fun stopRecording(): Result<String> {
        return androidRecording.stopRecording().also { result ->
            if (result.isSuccess) _outputPath.value = null
        }
    }

    override suspend fun pauseRecording() {
        androidRecording.pauseRecording()
    }

    override suspend fun resumeRecording() {
        androidRecording.resumeRecording()
    }
}
