/*
 * Starts a session: it cancels any earlier duration ticker and resets the output directory,
 * session timestamp and segment index. Then it opens the first segment, sets recording on, and
 * starts the ticker and segment monitor. Any exception comes back as a failed Result.
 */
package com.pridevia.app.platform

import kotlinx.coroutines.launch
import timber.log.Timber

private suspend fun AndroidRecording.startRecordingSession(outputPath: String): Result<String> {
    return try {
        durationJob?.cancel()
        durationJob = null

        currentOutputDir = outputPath
        sessionTimestamp = System.currentTimeMillis()
        segmentIndex = 0

        // If opening the segment throws, _isRecording stays unchanged and no new ticker or monitor
        // is started.
        val file = startSegment()

        _isRecording.value = true
        durationJob = monitorScope.launch { runDurationTicker(this) }
        startSegmentMonitor()

        Timber.d("Recording started via VideoCore: ${file.absolutePath}")
        Result.success(file.absolutePath)
    } catch (e: Exception) {
        Timber.e(e, "Failed to start recording")
        Result.failure(e)
    }
}
