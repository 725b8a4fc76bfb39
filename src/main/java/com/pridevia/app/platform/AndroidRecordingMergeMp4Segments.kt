/*
 * Joins MP4 segment files into one output file on the IO dispatcher and returns whether it
 * succeeded. For each segment, an extractor finds the first video track and the first audio track
 * and is then released. Muxer tracks are added from the first segment that has each kind, and the
 * muxer starts once, on the first usable segment. copySegmentTrack then copies each kind into its
 * muxer track, and each kind keeps its own running timestamp offset. Any exception is logged and
 * gives false, and the muxer is released on every exit.
 */
package com.pridevia.app.platform

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun AndroidRecording.mergeMp4Segments(output: File, segments: List<File>): Boolean =
    withContext(Dispatchers.IO) {
        // The muxer is nullable and declared outside the try, so the finally block can release
        // whatever the constructor managed to create.
        var muxer: android.media.MediaMuxer? = null
        try {
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var videoTrackIdx = -1
            var audioTrackIdx = -1
            var muxerStarted = false
            // One 2 MiB sample buffer and one BufferInfo are reused by every copy call across all
            // segments.
            val buffer = ByteBuffer.allocate(2048 * 1024)
            val bufferInfo = MediaCodec.BufferInfo()
            var videoOffset = 0L
            var audioOffset = 0L
            val defaultVideoDelta = 33_000L // 33ms added after each copied segment

            for (segFile in segments) {
                val extractor = MediaExtractor()
                var videoSegTrack = -1
                var audioSegTrack = -1
                var videoFmt: MediaFormat? = null
                var audioFmt: MediaFormat? = null
                try {
                    extractor.setDataSource(segFile.absolutePath)
                    for (i in 0 until extractor.trackCount) {
                        val fmt = extractor.getTrackFormat(i)
                        // A track with no MIME string is ignored rather than failing the segment.
                        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                        when {
                            mime.startsWith("video/") && videoSegTrack < 0 -> {
                                videoSegTrack = i
                                videoFmt = fmt
                            }
                            mime.startsWith("audio/") && audioSegTrack < 0 -> {
                                audioSegTrack = i
                                audioFmt = fmt
                            }
                        }
                    }
                } finally {
                    // This extractor is used only to find track indexes and formats; the copy step
                    // is given the file path, not this extractor.
                    runCatching { extractor.release() }
                }

                // A segment with neither kind of track never reaches muxer start, so it cannot
                // start an empty muxer.
                if (videoSegTrack < 0 && audioSegTrack < 0) {
                    Timber.w("mergeMp4: no usable track in segment ${segFile.name}, skip")
                    continue
                }

                // The track format comes from the first segment holding that kind, while the muxer
                // has not started. Later segments write into the same track; a kind first seen
                // after start is skipped.
                if (videoSegTrack >= 0 && videoTrackIdx < 0 && !muxerStarted) {
                    videoTrackIdx = muxer.addTrack(videoFmt!!)
                }
                if (audioSegTrack >= 0 && audioTrackIdx < 0 && !muxerStarted) {
                    audioTrackIdx = muxer.addTrack(audioFmt!!)
                }
                if (!muxerStarted) {
                    muxer.start()
                    muxerStarted = true
                }

                // A kind is copied only if this segment has it and a muxer track exists for it;
                // otherwise the result is null and that offset stays the same.
                val copyVideo: Long? =
                    if (videoSegTrack >= 0 && videoTrackIdx >= 0) {
                        copySegmentTrack(segFile, videoSegTrack, muxer, videoTrackIdx, videoOffset, buffer, bufferInfo)
                    } else null
                val copyAudio: Long? =
                    if (audioSegTrack >= 0 && audioTrackIdx >= 0) {
                        copySegmentTrack(segFile, audioSegTrack, muxer, audioTrackIdx, audioOffset, buffer, bufferInfo)
                    } else null

                // Each offset grows by the value copySegmentTrack returns plus the fixed 33,000
                // gap. For example, a return of 2,000,000 with offset 0 gives a next offset of
                // 2,033,000. Audio uses the same gap.
                if (copyVideo != null) videoOffset = copyVideo + defaultVideoDelta + videoOffset
                if (copyAudio != null) audioOffset = copyAudio + defaultVideoDelta + audioOffset
            }

            // Both indexes are still unset only when no segment had a usable track (or the list
            // was empty). In that case the muxer was never started, and the finally block just
            // releases it.
            if (videoTrackIdx < 0 && audioTrackIdx < 0) {
                Timber.e("mergeMp4: no usable track found in any segment")
                return@withContext false
            }

            // MediaMuxer.stop throws if start was never called, so the call is guarded by the
            // flag.
            if (muxerStarted) muxer.stop()
            Timber.d("mergeMp4: merged ${segments.size} segments → ${output.name}")
            true
        } catch (e: Exception) {
            Timber.e(e, "mergeMp4 failed")
            false
        } finally {
            try { muxer?.release() } catch (_: Exception) {}
        }
    }
