/*
 * Static pass-throughs that each set one field on an android.media.metrics
 * TrackChangeEvent.Builder or PlaybackMetrics.Builder. They return nothing, so the builder is
 * changed in place and the caller builds from its own reference. Track state has two dedicated
 * methods that set TRACK_STATE_ON or TRACK_STATE_OFF instead of taking a value.
 */
package androidx.camera.camera2.internal;

import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

public abstract class PlaybackMetricsBuilders {

    /**
     * Height and width are set by separate calls, applyTrackHeight and applyWidth.
     */
    public static void applyTrackHeight(TrackChangeEvent.Builder trackChangeEventBuilder, int height) {
        trackChangeEventBuilder.setHeight(height);
    }

    /**
     * The frame counts are ints passed as given; played and dropped are set by separate calls.
     */
    public static void applyVideoFramesDropped(PlaybackMetrics.Builder playbackMetricsBuilder,
            int videoFramesDropped) {
        playbackMetricsBuilder.setVideoFramesDropped(videoFramesDropped);
    }

    public static void applyChannelCount(TrackChangeEvent.Builder trackChangeEventBuilder,
            int channelCount) {
        trackChangeEventBuilder.setChannelCount(channelCount);
    }

    public static void applyVideoFramesPlayed(PlaybackMetrics.Builder playbackMetricsBuilder,
            int videoFramesPlayed) {
        playbackMetricsBuilder.setVideoFramesPlayed(videoFramesPlayed);
    }

    /**
     * Drm, stream and playback types are ints forwarded without checks, so the caller supplies the
     * matching PlaybackMetrics constant.
     */
    public static void applyDrmType(PlaybackMetrics.Builder playbackMetricsBuilder, int drmType) {
        playbackMetricsBuilder.setDrmType(drmType);
    }

    /**
     * Durations are long millisecond values, as the setter names state.
     */
    public static void applyMediaDurationMillis(PlaybackMetrics.Builder playbackMetricsBuilder,
            long mediaDurationMillis) {
        playbackMetricsBuilder.setMediaDurationMillis(mediaDurationMillis);
    }

    /**
     * Sets TRACK_STATE_OFF; applyTrackStateOn sets the opposite state.
     */
    public static void applyTrackStateOff(TrackChangeEvent.Builder trackChangeEventBuilder) {
        trackChangeEventBuilder.setTrackState(TrackChangeEvent.TRACK_STATE_OFF);
    }

    /**
     * The frame rate is a float and is not rounded here.
     */
    public static void applyVideoFrameRate(TrackChangeEvent.Builder trackChangeEventBuilder,
            float videoFrameRate) {
        trackChangeEventBuilder.setVideoFrameRate(videoFrameRate);
    }

    public static void applyTrackChangeReason(TrackChangeEvent.Builder trackChangeEventBuilder,
            int trackChangeReason) {
        trackChangeEventBuilder.setTrackChangeReason(trackChangeReason);
    }

    /**
     * MIME type strings are forwarded as given, with no validation or null check here.
     */
    public static void applyContainerMimeType(TrackChangeEvent.Builder trackChangeEventBuilder,
            String containerMimeType) {
        trackChangeEventBuilder.setContainerMimeType(containerMimeType);
    }

    public static void applyStreamType(PlaybackMetrics.Builder playbackMetricsBuilder, int streamType) {
        playbackMetricsBuilder.setStreamType(streamType);
    }

    public static void applyNetworkTransferDurationMillis(PlaybackMetrics.Builder playbackMetricsBuilder,
            long networkTransferDurationMillis) {
        playbackMetricsBuilder.setNetworkTransferDurationMillis(networkTransferDurationMillis);
    }

    public static void applyTrackStateOn(TrackChangeEvent.Builder trackChangeEventBuilder) {
        trackChangeEventBuilder.setTrackState(TrackChangeEvent.TRACK_STATE_ON);
    }

    public static void applyBitrate(TrackChangeEvent.Builder trackChangeEventBuilder, int bitrate) {
        trackChangeEventBuilder.setBitrate(bitrate);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder trackChangeEventBuilder,
            String sampleMimeType) {
        trackChangeEventBuilder.setSampleMimeType(sampleMimeType);
    }

    public static void applyPlaybackType(PlaybackMetrics.Builder playbackMetricsBuilder, int playbackType) {
        playbackMetricsBuilder.setPlaybackType(playbackType);
    }

    public static void applyWidth(TrackChangeEvent.Builder trackChangeEventBuilder, int width) {
        trackChangeEventBuilder.setWidth(width);
    }

    /**
     * The codec name is forwarded unchanged.
     */
    public static void applyCodecName(TrackChangeEvent.Builder trackChangeEventBuilder, String codecName) {
        trackChangeEventBuilder.setCodecName(codecName);
    }

    /**
     * The underrun count is an int passed straight to the builder.
     */
    public static void applyAudioUnderrunCount(PlaybackMetrics.Builder playbackMetricsBuilder,
            int audioUnderrunCount) {
        playbackMetricsBuilder.setAudioUnderrunCount(audioUnderrunCount);
    }
}
