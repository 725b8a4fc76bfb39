/*
 * Delegates to the recording platform's stopPreRecordBuffer and discards any return value.
 */
package app.director.action

import com.pridevia.app.ui.director.DirectorViewModel

internal suspend fun stopPreRecordBuffer(viewModel: DirectorViewModel) {
    viewModel.recordingPlatform.stopPreRecordBuffer()
}
