/*
 * Composites video frames with OpenGL ES 2.0 and sends the results to the encoder surface and to
 * the screen. drawFrameBuffer either runs the multi-layer onDraw, which blends each visible
 * overlay over the source frame through a chain of intermediate frame buffers, or redraws the
 * target's own texture through drawOriginFrameBuffer. drawMediaCodec and drawScreen then render a
 * texture onto an EGL window surface and swap it, each first making that surface's context
 * current. All methods share the static quad vertex, texture-coordinate and index buffers held by
 * SurfaceTextureInfo, and the ones that do not call makeCurrent expect a GL context to be current
 * already.
 */
package com.solvinex.videorecorder.core.video;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.HandlerThread;

import com.solvinex.videorecorder.core.GLHelper;
import com.solvinex.videorecorder.filter.DrawMulti;
import com.solvinex.videorecorder.model.EGL;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Core extends HandlerThread {
    /**
     * Starts the thread as soon as it is built, so callers must not call start() again; a second
     * start throws IllegalThreadStateException.
     */
    public Core(String name) {
        super(name);
        start();
    }

    /**
     * Clears the bound target to transparent black and draws the shared quad, taking the index
     * count from the index buffer's limit. The caller must already have set the program, the
     * textures and the vertex attributes.
     */
    public void doGLDraw() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer());

    }

    /**
     * 绘制处理过的帧图片
     *
     * @param sourceInfo 原始的
     * @param targetInfo 目标的
     * @param list       帧图片列表
     * @param drawMulti  渲染程序
     */
    public void drawFrameBuffer(SurfaceTextureInfo sourceInfo, SurfaceTextureInfo targetInfo, List list, DrawMulti drawMulti) {
        // Overlays are drawn from a copy of the list because onDraw reverses it and removes
        // entries that cannot be drawn this frame, which would otherwise change the caller's list.
        if (list != null && list.size() > 0) {
            onDraw(drawMulti, new ArrayList(list), sourceInfo, targetInfo);
        } else {
            drawOriginFrameBuffer(targetInfo);
        }
        //保证绑定回帧缓存是编码的
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetInfo.frameBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * 渲染单个图片
     *
     * @param drawMulti     渲染程序
     * @param rect          渲染尺寸，左、上、右、下
     * @param imageTexture  渲染图片的Texture
     * @param sourceTexture 底层的Texture
     * @param frameBuffer   绑定编码Frame
     */
    public void drawImage(DrawMulti drawMulti, RectF rect, int imageTexture, int sourceTexture, int frameBuffer) {
        // Both vertex streams hold two floats per vertex, hence the 8-byte stride. position(0) is
        // reset because these buffers are shared statics and glVertexAttribPointer reads from a
        // buffer's current position.
        FloatBuffer mGLCubeVerticesBuffer = SurfaceTextureInfo.getFloatBuffer1();
        FloatBuffer mGLTextureVerticesBuffer = SurfaceTextureInfo.getFloatBuffer2();
        GLES20.glEnableVertexAttribArray(drawMulti.glCamPostionLoc);
        GLES20.glEnableVertexAttribArray(drawMulti.glCamTextureCoordLoc);
        mGLCubeVerticesBuffer.position(0);
        GLES20.glVertexAttribPointer(drawMulti.glCamPostionLoc, 2, GLES20.GL_FLOAT, false, 8, mGLCubeVerticesBuffer);
        mGLTextureVerticesBuffer.position(0);
        GLES20.glVertexAttribPointer(drawMulti.glCamTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mGLTextureVerticesBuffer);
        /*绑定编码Frame*/
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glUseProgram(drawMulti.glProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
        GLES20.glUniform1i(drawMulti.glCamTextureLoc, 0);

        // Passes the overlay rectangle as left, top, right, bottom, alongside the image on texture
        // unit 1 and the base texture on unit 0.
        GLES20.glUniform4f(drawMulti.glImageRectLoc, rect.left, rect.top, rect.right, rect.bottom);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
        GLES20.glUniform1i(drawMulti.glImageTextureLoc, 1);
        //开始绘制
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer());

        GLES20.glDisableVertexAttribArray(drawMulti.glCamPostionLoc);
        GLES20.glDisableVertexAttribArray(drawMulti.glCamTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Renders texture textId over the whole quad into sourceInfo's window surface and stamps the
     * frame with nsecs before swapping. A null sourceInfo does nothing, and getEgl() builds the
     * EGL wrapper on first use.
     */
    public void drawMediaCodec(SurfaceTextureInfo sourceInfo, int textId, long nsecs) {
        if (sourceInfo != null) {
            GLHelper.makeCurrent(sourceInfo.getEgl());
            GLES20.glUseProgram(sourceInfo.getTextureProgram().program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textId);
            GLES20.glUniform1i(sourceInfo.getTextureProgram().textureLoc, 0);
            GLHelper.enableVertex(
                    sourceInfo.getTextureProgram().postionLoc
                    , sourceInfo.getTextureProgram().textureCoordLoc
                    , SurfaceTextureInfo.getFloatBuffer1()
                    , sourceInfo.getTextureVerticesBuffer()
            );
            doGLDraw();
            GLES20.glFinish();
            GLHelper.disableVertex(sourceInfo.getTextureProgram().postionLoc, sourceInfo.getTextureProgram().textureCoordLoc);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glUseProgram(0);
            // The presentation time, in nanoseconds, becomes the timestamp of the frame queued by
            // the next swap, so it must be set before eglSwapBuffers.
            EGLExt.eglPresentationTimeANDROID(sourceInfo.getEgl().eglDisplay, sourceInfo.getEgl().eglSurface, nsecs);
            // A failed swap is raised as a RuntimeException instead of silently dropping the
            // frame.
            if (!EGL14.eglSwapBuffers(sourceInfo.getEgl().eglDisplay, sourceInfo.getEgl().eglSurface)) {
                throw new RuntimeException("eglSwapBuffers,failed!");
            }
        }
    }

    /**
     * Draws targetInfo's frame buffer texture through its own texture program, with the viewport
     * covering the target's full size. It then unbinds everything and returns to the default frame
     * buffer.
     */
    public void drawOriginFrameBuffer(SurfaceTextureInfo targetInfo) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetInfo.frameBuffer);
        GLES20.glUseProgram(targetInfo.getTextureProgram().program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetInfo.frameBufferTexture);
        GLES20.glUniform1i(targetInfo.getTextureProgram().textureLoc, 0);
        GLHelper.enableVertex(
                targetInfo.getTextureProgram().postionLoc
                , targetInfo.getTextureProgram().textureCoordLoc
                , SurfaceTextureInfo.getFloatBuffer1()
                , targetInfo.getTextureVerticesBuffer()
        );
        GLES20.glViewport(0, 0, targetInfo.getWidth(), targetInfo.getHeight());
        doGLDraw();
        GLES20.glFinish();
        GLHelper.disableVertex(targetInfo.getTextureProgram().postionLoc, targetInfo.getTextureProgram().textureCoordLoc);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * 绘制屏幕
     */
    @SuppressLint("NewApi")
    public void drawScreen(SurfaceTextureInfo screenInfo, SurfaceTextureInfo sourceInfo, int x, int y) {
        // Draws sourceInfo's composited frame buffer texture onto the screen's window surface. It
        // uses the screen's program but the source's texture coordinates, and x and y offset a
        // viewport sized to the screen. Nothing happens when either info is null or the screen has
        // no EGL wrapper.
        if (screenInfo != null && sourceInfo != null) {
            if (screenInfo.getEgl() != null) {
                EGL egl = screenInfo.getEgl();
                GLHelper.makeCurrent(egl);
                GLES20.glUseProgram(screenInfo.getTextureProgram().program);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceInfo.frameBufferTexture);
                GLES20.glUniform1i(screenInfo.getTextureProgram().textureLoc, 0);
                GLHelper.enableVertex(
                        screenInfo.getTextureProgram().postionLoc
                        , screenInfo.getTextureProgram().textureCoordLoc
                        , SurfaceTextureInfo.getFloatBuffer1()
                        , sourceInfo.getTextureVerticesBuffer()
                );
                GLES20.glViewport(x, y, screenInfo.getWidth(), screenInfo.getHeight());
                doGLDraw();
                GLES20.glFinish();
                GLHelper.disableVertex(screenInfo.getTextureProgram().postionLoc, screenInfo.getTextureProgram().textureCoordLoc);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glUseProgram(0);
                if (!EGL14.eglSwapBuffers(egl.eglDisplay, egl.eglSurface)) {
                    throw new RuntimeException("eglSwapBuffers,failed!");
                }
            }
        }
    }

    /**
     * 这个要顶层的放在最下面（即在最后面绘制）
     *
     * @param list       要绘制的帧图片列表
     * @param sourceInfo 原始视频的
     */
    public void onDraw(DrawMulti drawMulti, List list, SurfaceTextureInfo sourceInfo, SurfaceTextureInfo targetInfo) {
        // Reversing makes the first entry of the caller's list the last one drawn, so it ends up
        // on top. For example, [A, B, C] becomes [C, B, A].
        Collections.reverse(list);
        // The index advances only when an entry is kept, because a removal shifts the next entry
        // into index i. Entries that are hidden, lack a surface or program, or fail to latch a new
        // frame are dropped for this frame. Each kept entry renders its camera texture into its
        // own frame buffer.
        for (int i = 0; i < list.size(); ) {
            SurfaceTextureInfo tmp = (SurfaceTextureInfo) list.get(i);
            if (tmp.isVisibility() && tmp.isInit() && tmp.updateTexImage()) {
                tmp.drawSample2DFrameBuffer();
                i++;
            } else {
                list.remove(i);
            }
        }
        GLES20.glViewport(0, 0, sourceInfo.getWidth(), sourceInfo.getHeight());
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        FloatBuffer mGLCubeVerticesBuffer = SurfaceTextureInfo.getFloatBuffer1();
        FloatBuffer mGLTextureVerticesBuffer = SurfaceTextureInfo.getFloatBuffer2();
        GLES20.glEnableVertexAttribArray(drawMulti.glCamPostionLoc);
        GLES20.glEnableVertexAttribArray(drawMulti.glCamTextureCoordLoc);
        mGLCubeVerticesBuffer.position(0);
        GLES20.glVertexAttribPointer(drawMulti.glCamPostionLoc, 2, GLES20.GL_FLOAT, false, 8, mGLCubeVerticesBuffer);
        mGLTextureVerticesBuffer.position(0);
        GLES20.glVertexAttribPointer(drawMulti.glCamTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mGLTextureVerticesBuffer);

        // Passes ping-pong: each pass samples the previous result and writes into the overlay's
        // ViewDate frame buffer, except the last pass, which writes into sourceInfo's frame
        // buffer. With [C, B, A], source + C goes into C's ViewDate, that + B into B's ViewDate,
        // and that + A into sourceInfo. Writing into a separate buffer at each step keeps a pass
        // from sampling the texture it renders into.
        int sTextureId = sourceInfo.frameBufferTexture;
        for (Object obj : list) {
            SurfaceTextureInfo info = (SurfaceTextureInfo) obj;
            int frameBuffer = list.indexOf(obj) == list.size() - 1 ? sourceInfo.frameBuffer : info.getViewDate().frameBuffer;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
            GLES20.glUseProgram(drawMulti.glProgram);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sTextureId);
            GLES20.glUniform1i(drawMulti.glCamTextureLoc, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, info.frameBufferTexture);
            GLES20.glUniform1i(drawMulti.glImageTextureLoc, 1);
            RectF size = info.getRectF();
            GLES20.glUniform4f(drawMulti.glImageRectLoc, size.left, size.top, size.right, size.bottom);

            GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer());
            GLES20.glFinish();
            // The next pass reads this pass's output.
            sTextureId = info.getViewDate().frameBufferTexture;

        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisableVertexAttribArray(drawMulti.glCamPostionLoc);
        GLES20.glDisableVertexAttribArray(drawMulti.glCamTextureCoordLoc);
        GLES20.glUseProgram(0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glFinish();
    }

    /**
     * 原始数据
     */
    public void onDraw(SurfaceTextureInfo sourceInfo, DrawMulti drawMulti, int sTextureId, int frameBuffer, int width, int height) {
        // Composites sourceInfo's frame buffer texture, placed by its rectangle, over texture
        // sTextureId into frameBuffer at width by height, and waits for the result to finish.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        /*防止半透明背景，先清一下屏*/
        drawImage(drawMulti, sourceInfo.getRectF(), sourceInfo.frameBufferTexture, sTextureId, frameBuffer);
        GLES20.glFinish();
    }
}
