/*
 * Draws green corner brackets around a fixed rectangle onto the frame's texture with an Android
 * Canvas rather than shader code. onInit sets viewRect to the full output size. Each onDraw wraps
 * the incoming texture id in a temporary SurfaceTexture and Surface, then locks a canvas over
 * viewRect. It draws the brackets, posts the canvas and releases both objects.
 */
package com.solvinex.videorecorder.filter.hardvideofilter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.FloatBuffer;

public class DrawRectFilter extends BaseHardVideoFilter {

  Paint paint;

  Rect viewRect;
  Rect rect;

  public DrawRectFilter(Rect rect) {
    this.rect = rect;
  }

  /**
   * At each of the four corners, two lines run inward along the adjacent edges, each a
   * ratio-fraction of that edge's length; for example, a rect 200 wide and 100 tall with ratio
   * 0.15 gives 30-pixel horizontal and 15-pixel vertical strokes.
   */
  public void drawRect(Canvas canvas, Rect rect, Paint paint, float ratio) {
    //line1
    canvas.drawLine(rect.left, rect.top, (rect.right - rect.left) * ratio + rect.left, rect.top,
        paint);
    canvas.drawLine(rect.left, rect.top, rect.left, (rect.bottom - rect.top) * ratio + rect.top,
        paint);
    //line2
    canvas.drawLine(rect.right, rect.top, rect.right - (rect.right - rect.left) * ratio, rect.top,
        paint);
    canvas.drawLine(rect.right, rect.top, rect.right, (rect.bottom - rect.top) * ratio + rect.top,
        paint);
    //line3
    canvas.drawLine(rect.right, rect.bottom, rect.right - (rect.right - rect.left) * ratio,
        rect.bottom, paint);
    canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - (rect.bottom - rect.top) * ratio,
        paint);
    //line4
    canvas.drawLine(rect.left, rect.bottom, (rect.right - rect.left) * ratio + rect.left, rect.bottom,
        paint);
    canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - (rect.bottom - rect.top) * ratio,
        paint);
  }

  public Paint getPaint() {
    // The paint is built once on first use and reused on every later frame.
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(true);//防锯齿
      paint.setStrokeWidth(4.0f);
      paint.setStyle(Paint.Style.STROKE);//空心
      paint.setColor(0xff00ff00);
    }
    return paint;
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDraw(int originalTextureId, int targetFrameBuffer, FloatBuffer shapeBuffer,
      FloatBuffer textrueBuffer) {
    // The SurfaceTexture and Surface are created and released within this call, so nothing is held
    // between frames.
    SurfaceTexture st = new SurfaceTexture(originalTextureId);
    Surface mySurface = new Surface(st);
    Canvas canvas = mySurface.lockCanvas(viewRect);

    drawRect(canvas, rect, getPaint(), 0.15f);

    mySurface.unlockCanvasAndPost(canvas);
    mySurface.release();
    st.release();
  }

  @Override public void onInit(int VWidth, int VHeight) {
    super.onInit(VWidth, VHeight);
    viewRect = new Rect(0, 0, VWidth, VHeight);
  }
}
