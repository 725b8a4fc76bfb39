/*
 * Resumes the current recording through the model's recording repository.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

/**
 * Resumes the current recording
 */
class ResumeRecording (
    private val model: DirectorViewModel
) {
    suspend fun run() {
        model.recordingRepository.resumeRecording()
    }
}
