// Stand-in for the encoder settings of the missing renderer module behind VideoEngine: the fields its callers set.
package com.solvinex.videorecorder.model;

public class MediaMakerConfig {
    public int videoWidth;
    public int videoHeight;
    public int videoFPS;
    public boolean isPortrait;
    public int previewVideoWidth;
    public int previewVideoHeight;
    public boolean isSquare;
    public float cropRatio;
    public int frontCameraDirectionMode;
    public int backCameraDirectionMode;
    public int mediacdoecAVCBitRate;
    public int mediacodecAVCIFrameInterval;
    public int mediacodecAVCFrameRate;
    public int videoBufferQueueNum;
    public int mediacodecAACSampleRate = 44100;
    public int mediacodecAACChannelCount = 1;
    public int mediacodecAACBitRate = 64000;
    public int mediacodecAACMaxInputSize = 8820;
    public int audioBufferQueueNum = 5;
    public int audioRecoderBufferSize;
}
