// Stand-in for the view record of the missing renderer module behind VideoEngine: a size, a frame buffer with
// its texture, and a placement rect in pixels of that size.
package com.solvinex.videorecorder.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

public class ViewDate {
    public int x, y, w, h;
    public int frameBuffer;
    public int frameBufferTexture;
    private Rect rect;

    /** Sets the size and creates the frame buffer. */
    public void init(int w, int h) {
        setSize(w, h);
        int[] fb = new int[1];
        int[] tex = new int[1];
        GLHelper.createCamFrameBuff(fb, tex, w, h);
        frameBuffer = fb[0];
        frameBufferTexture = tex[0];
    }

    public void setSize(int w, int h) {
        this.w = w;
        this.h = h;
    }

    public int getWidth() {
        return w;
    }

    public int getHeight() {
        return h;
    }

    public void setRect(Rect rect) {
        this.rect = new Rect(rect);
    }

    /** The rect as fractions of the size; the whole area when none is set. */
    public RectF getRectF() {
        if (rect == null || w <= 0 || h <= 0) return new RectF(0f, 0f, 1f, 1f);
        return new RectF(rect.left / (float) w, rect.top / (float) h, rect.right / (float) w, rect.bottom / (float) h);
    }

    public void destroy() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = 0;
        }
        if (frameBufferTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{frameBufferTexture}, 0);
            frameBufferTexture = 0;
        }
    }
}
