/*
 * Stops the stream for url through the view model's streaming repository.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

internal suspend fun stopStream(viewModel: DirectorViewModel, url: String) {
    viewModel.streamingRepository.stopStream(url)
}
