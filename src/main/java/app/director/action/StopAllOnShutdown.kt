package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

import timber.log.Timber

/**
 * Stops all streams, the recording and the pre-record buffer, logging each failure
 * without aborting the following steps. Returns the result of the last step.
 */
internal suspend fun stopAllOnShutdown(viewModel: DirectorViewModel): Result<*> {
    // runCatching also catches cancellation, so a caller's timeout is logged as a failure here and
    // the next step still starts.
    runCatching { viewModel.streamingRepository.stopAll() }
        .onFailure { Timber.w(it, "shutdownForDestroy: stopAll streams failed") }
    runCatching { viewModel.recordingRepository.stopRecording() }
        .onFailure { Timber.w(it, "shutdownForDestroy: stopRecording failed") }
    return runCatching { viewModel.recordingPlatform.stopPreRecordBuffer() }
        .onFailure { Timber.w(it, "shutdownForDestroy: stopPreRecordBuffer failed") }
}
