/*
 * Static helpers that each make one pass-through call on an android.media.MediaParser, either
 * setting a named parameter or advancing it over input. Keys are fixed strings, so a caller picks
 * the option by method name and supplies only the value; setNamedParameter takes any key. Flag
 * values are boxed Booleans handed to setParameter unchanged.
 */
package androidx.camera.camera2.internal;

import android.media.MediaParser;

import androidx.media3.exoplayer.source.mediaparser.InputReaderAdapterV30;

import java.io.IOException;

public abstract class MediaParserParams {
    public static void setOverrideInBandCaptionDeclarations(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaParser.overrideInBandCaptionDeclarations", value);
    }

    public static void setInBandCryptoInfo(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.inBandCryptoInfo", value);
    }

    public static void setIncludeSupplementalData(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.includeSupplementalData", value);
    }

    public static void setDisableCuesSeeking(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.matroska.disableCuesSeeking", value);
    }

    /**
     * Sets the TS mode to the string value hls instead of a Boolean.
     */
    public static void setTsModeHls(MediaParser mediaParser) {
        mediaParser.setParameter("android.media.mediaparser.ts.mode", "hls");
    }

    /**
     * MediaParser.advance reads from the reader and may throw IOException, which propagates to the
     * caller.
     */
    public static void advanceSeekable(MediaParser mediaParser, MediaParser.SeekableInputReader inputReader)
            throws IOException {
        mediaParser.advance(inputReader);
    }

    /**
     * Same call as advanceSeekable; the adapter is accepted because MediaParser.advance takes a
     * SeekableInputReader.
     */
    public static void advanceAdapter(MediaParser mediaParser, InputReaderAdapterV30 inputReaderAdapter)
            throws IOException {
        mediaParser.advance(inputReaderAdapter);
    }

    public static void setEagerlyExposeTrackType(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.eagerlyExposeTrackType", value);
    }

    /**
     * Takes Object rather than Boolean, so the type of the value is left to the caller.
     */
    public static void setExposeCaptionFormats(MediaParser mediaParser, Object value) {
        mediaParser.setParameter("android.media.mediaParser.exposeCaptionFormats", value);
    }

    /**
     * Unlike the other setters, both the key and the value come from the caller.
     */
    public static void setNamedParameter(MediaParser mediaParser, String name, Object parameter) {
        mediaParser.setParameter(name, parameter);
    }

    public static void setIgnoreTimestampOffset(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.ignoreTimestampOffset", value);
    }

    /**
     * The ts.ignore setters switch off handling of one transport-stream component per key.
     */
    public static void setIgnoreSpliceInfoStream(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.ts.ignoreSpliceInfoStream", value);
    }

    public static void setIgnoreAacStream(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.ts.ignoreAacStream", value);
    }

    public static void setIgnoreAvcStream(MediaParser mediaParser, Boolean value) {
        mediaParser.setParameter("android.media.mediaparser.ts.ignoreAvcStream", value);
    }
}
