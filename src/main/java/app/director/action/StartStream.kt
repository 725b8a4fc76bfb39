/*
 * Hands the URL and stream configuration to the view model's streaming repository to start
 * streaming.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel
import com.pridevia.core.domain.entity.StreamConfig

internal suspend fun startStream(viewModel: DirectorViewModel, url: String, streamConfig: StreamConfig) {
    viewModel.streamingRepository.startStream(url, streamConfig)
}
