/*
 * Pauses the current recording by delegating to the model's recording repository.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Pauses the current recording
 */
class PauseRecording (
    private val model: DirectorViewModel
) {
    suspend fun run() {
        model.recordingRepository.pauseRecording()
    }
}
