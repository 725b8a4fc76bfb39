/*
 * Delegates to stopAll on the view model's streaming repository.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

internal suspend fun stopAllStreams(viewModel: DirectorViewModel) {
    viewModel.streamingRepository.stopAll()
}
