// Stand-in for the filter base of the missing renderer module behind VideoEngine: output size and the
// init/draw/destroy hooks.
package com.solvinex.videorecorder.filter.hardvideofilter;

import java.nio.FloatBuffer;

public abstract class BaseHardVideoFilter {
    protected int outVideoWidth;
    protected int outVideoHeight;

    public void onInit(int VWidth, int VHeight) {
        outVideoWidth = VWidth;
        outVideoHeight = VHeight;
    }

    public abstract void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer);

    public void onDestroy() {
    }
}
