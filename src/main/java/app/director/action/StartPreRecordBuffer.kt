/*
 * Starts the recording platform's pre-record buffer, logging a failed Result instead of rethrowing
 * it.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

import timber.log.Timber

internal suspend fun startPreRecordBuffer(viewModel: DirectorViewModel) {
    viewModel.recordingPlatform.startPreRecordBuffer().onFailure { e ->
        Timber.e(e, "startPreRecordBuffer failed")
    }
}
