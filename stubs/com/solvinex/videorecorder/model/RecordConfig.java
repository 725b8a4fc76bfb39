// Stand-in for the record settings of the missing renderer module behind VideoEngine: the setters its callers use.
package com.solvinex.videorecorder.model;

public class RecordConfig {
    int renderingMode;
    int bitRate;
    int videoGOP;
    int videoBufferQueueNum;

    public static RecordConfig obtain() {
        return new RecordConfig();
    }

    public void setRenderingMode(int renderingMode) {
        this.renderingMode = renderingMode;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setVideoGOP(int videoGOP) {
        this.videoGOP = videoGOP;
    }

    public void setVideoBufferQueueNum(int videoBufferQueueNum) {
        this.videoBufferQueueNum = videoBufferQueueNum;
    }
}
