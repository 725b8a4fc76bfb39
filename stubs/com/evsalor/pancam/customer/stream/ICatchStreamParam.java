// Stand-in for the action camera vendor SDK's preview stream parameters (H.264 or MJPEG at a size).
package com.evsalor.pancam.customer.stream;

public class ICatchStreamParam {
    public static final int CODEC_H264 = 41;
    public static final int CODEC_MJPEG = 64;
    public final int codec;
    public final int width;
    public final int height;
    public final int fps;

    public ICatchStreamParam(int codec, int width, int height, int fps) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
