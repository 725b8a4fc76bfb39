/*
 * Delegates to stopRecording on the view model's recording repository.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

internal suspend fun stopRecording(viewModel: DirectorViewModel) {
    viewModel.recordingRepository.stopRecording()
}
