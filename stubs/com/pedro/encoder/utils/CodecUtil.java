/*
 * Forced choices test two software name prefixes; otherwise, or unmatched, the MIME type's
 * platform default encoder.
 */
package com.pedro.encoder.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.IOException;

// Stand-in for pedro's CodecUtil (rtplibrary 1.x, JitPack only): encoder choice by Force.
public final class CodecUtil {
    public enum Force {
        FIRST_COMPATIBLE_FOUND, SOFTWARE, HARDWARE
    }

    private CodecUtil() {
    }

    public static MediaCodec createEncoder(String mime, Force force) throws IOException {
        if (force != Force.FIRST_COMPATIBLE_FOUND) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                boolean software = info.getName().startsWith("OMX.google.") || info.getName().startsWith("c2.android.");
                if (software != (force == Force.SOFTWARE)) continue;
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime)) return MediaCodec.createByCodecName(info.getName());
                }
            }
        }
        return MediaCodec.createEncoderByType(mime);
    }
}
