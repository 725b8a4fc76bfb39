/*
 * Composites a second texture over the incoming frame inside a rectangle and writes the result
 * into the target framebuffer. onInit must run first, because it creates the DrawMulti shader
 * holder that onDraw and onDestroy use. Each onDraw clears the output-sized viewport and has the
 * shared SurfaceTextureInfo render into its own framebuffer texture. It then hands that texture,
 * its rectangle and the original frame texture to drawImage, which binds them on texture units 1
 * and 0 and issues one indexed draw.
 */
package com.solvinex.videorecorder.filter.hardvideofilter;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.solvinex.videorecorder.core.video.SurfaceTextureInfo;
import com.solvinex.videorecorder.filter.DrawMulti;

import java.nio.FloatBuffer;

public class DrawMultiVideFilter extends BaseHardVideoFilter {
  protected Context mContext;

  /**
   * Supplies the overlay texture, its placement rectangle and the static position,
   * texture-coordinate and index buffers that drawImage reads; it is released in onDestroy.
   */
  SurfaceTextureInfo surfaceTextureInfo;

  public DrawMultiVideFilter(Context context, SurfaceTextureInfo surfaceTextureInfo) {
    mContext = context;
    this.surfaceTextureInfo = surfaceTextureInfo;
  }

  public void destroyImageTexture() {
    surfaceTextureInfo.destroy();
  }

  public void drawImage(DrawMulti drawMulti, RectF rectF, int imageWatermarkTextureId,
      int originalTextureId, int readFbo) {
    FloatBuffer currentTextureVerticalFlippedBuf = SurfaceTextureInfo.getFloatBuffer1();
    FloatBuffer currentTextureBuf = SurfaceTextureInfo.getFloatBuffer2();

    GLES20.glEnableVertexAttribArray(drawMulti.glCamPostionLoc);
    GLES20.glEnableVertexAttribArray(drawMulti.glCamTextureCoordLoc);

    currentTextureVerticalFlippedBuf.position(0);
    // Each vertex is two floats, so the stride is 2 * 4 = 8 bytes; the first static buffer feeds
    // positions and the second feeds texture coordinates.
    GLES20.glVertexAttribPointer(drawMulti.glCamPostionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4,
        currentTextureVerticalFlippedBuf);

    currentTextureBuf.position(0);
    GLES20.glVertexAttribPointer(drawMulti.glCamTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4,
        currentTextureBuf);

    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, readFbo);
    GLES20.glUseProgram(drawMulti.glProgram);

    // bg
    GLES20.glUniform4f(drawMulti.glImageRectLoc, rectF.left, rectF.top, rectF.right, rectF.bottom);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, originalTextureId);
    GLES20.glUniform1i(drawMulti.glCamTextureLoc, 0);

    //bitmap
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageWatermarkTextureId);
    GLES20.glUniform1i(drawMulti.glImageTextureLoc, 1);

    // The index count is the short buffer's limit, so every index it holds is drawn.
    GLES20.glDrawElements(GLES20.GL_TRIANGLES, SurfaceTextureInfo.getShortBuffer().limit(),
        GLES20.GL_UNSIGNED_SHORT, SurfaceTextureInfo.getShortBuffer());

    // Unbinding the arrays, program and framebuffer returns these GL bindings to their defaults
    // for the next filter.
    GLES20.glDisableVertexAttribArray(drawMulti.glCamPostionLoc);
    GLES20.glDisableVertexAttribArray(drawMulti.glCamTextureCoordLoc);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    GLES20.glUseProgram(0);
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  DrawMulti drawMulti;

  @Override public void onDestroy() {
    super.onDestroy();
    // Throws if onInit never ran, because drawMulti is only created there.
    drawMulti.destroy();
    destroyImageTexture();
  }

  @Override
  public void onDraw(int originalTextureId, int targetFrameBuffer, FloatBuffer shapeBuffer,
      FloatBuffer textrueBuffer) {
    GLES20.glViewport(0, 0, outVideoWidth, outVideoHeight);//窗口坐标设置
    GLES20.glClearColor(0f, 0f, 0f, 0f);//背景颜色
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

    surfaceTextureInfo.drawSample2DFrameBuffer();

    drawImage(drawMulti, surfaceTextureInfo.getRectF(),
        surfaceTextureInfo.frameBufferTexture, originalTextureId, targetFrameBuffer);

    GLES20.glFinish();//强制OpenGL 执行所有命令
  }

  @Override public void onInit(int VWidth, int VHeight) {
    super.onInit(VWidth, VHeight);
    drawMulti = new DrawMulti(mContext);
  }
}
