/*
 * Asks the view model's recording repository to record the named scene.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

internal suspend fun startRecording(viewModel: DirectorViewModel, sceneName: String) {
    viewModel.recordingRepository.startRecording(sceneName)
}
