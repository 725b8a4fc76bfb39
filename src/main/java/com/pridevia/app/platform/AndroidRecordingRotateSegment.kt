/*
 * Waits up to 10 seconds for a finished segment's muxer to stop before saving the file to the
 * gallery. With no muxer it saves at once, and on a timeout it logs and skips the save.
 */
package com.pridevia.app.platform

import com.solvinex.videorecorder.encoder.MediaMuxerWrapper
import java.io.File
import timber.log.Timber

private suspend fun AndroidRecording.awaitMuxerAndSaveSegment(finishedMuxer: MediaMuxerWrapper?, finished: File) {
    if (finishedMuxer != null && !finishedMuxer.awaitStopped(10_000L)) {
        Timber.w("rotateSegment: timed out waiting muxer stop for ${finished.name}, skip gallery copy")
    } else {
        saveToGallery(finished)
    }
}
