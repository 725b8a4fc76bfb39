/*
 * Wraps one GPU video source, either an external OES texture with its SurfaceTexture or an output
 * Surface, together with the shader program and EGL surface used to draw it, on top of the frame
 * buffer and size held by ViewDate. The constructors make the shared offscreen context current,
 * size the base ViewDate and pick a program. The SurfaceTexture, the EGL wrapper and the
 * intermediate ViewDate are created lazily by their getters. Each frame, updateTexImage latches
 * the newest image and drawSample2DFrameBuffer renders it through the transform matrix into this
 * info's frame buffer, where Core composites it. The static vertex, texture-coordinate and index
 * buffers are built once and shared by every instance and by Core.
 */
package com.solvinex.videorecorder.core.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.solvinex.videorecorder.core.GLHelper;
import com.solvinex.videorecorder.core.TextureProgram;
import com.solvinex.videorecorder.core.ViewDate;
import com.solvinex.videorecorder.model.EGL;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * gpu渲染的处理缓存封装类
 */
public class SurfaceTextureInfo extends ViewDate {
    private final static String TAG = "SurfaceTextureInfo";
    /**
     * Built once when the class loads, these buffers are shared across all instances, so Core
     * resets a buffer's position before handing it to GL.
     */
    private static transient FloatBuffer floatBuffer1 = GLHelper.getShapeVerticesBuffer();
    private static transient FloatBuffer floatBuffer2 = GLHelper.getScreenTextureVerticesBuffer();
    private static transient FloatBuffer floatBuffer3 = GLHelper.getCamera2DTextureVerticesBuffer(-1, 0.0f);
    private static transient FloatBuffer floatBuffer4 = GLHelper.getCamera2DTextureVerticesBuffer(90, 0.0f);
    private static transient FloatBuffer floatBuffer5 = GLHelper.getCamera2DTextureVerticesBuffer(128, 0.0f);
    private static transient FloatBuffer floatBuffer180 = GLHelper.getCamera2DTextureVerticesBuffer(64, 0.0f);
    private static transient ShortBuffer shortBuffer = GLHelper.getDrawIndecesBuffer();

    transient Surface surface;
    transient SurfaceTexture surfaceTexture;
    transient int id;
    transient EGL wapper, offScreenGLWapper;
    transient TextureProgram textureProgram;
    /**
     * visibility is the only instance field declared here without transient; Core's onDraw skips
     * an entry whose flag is false.
     */
    boolean visibility = true;
    transient ViewDate viewDate;
    /**
     * Defaults to the shared screen texture coordinates. Replacing it changes how this source is
     * mapped onto the quad in every draw that reads it.
     */
    transient FloatBuffer textureVerticesBuffer = getFloatBuffer2();

    /**
     * Creates a new OES texture and SurfaceTexture through setId but sets no program, so isInit()
     * stays false until init(int) is called.
     */
    public SurfaceTextureInfo() {
        init();
    }

    public SurfaceTextureInfo(EGL offScreenGLWapper, SurfaceTexture surfaceTexture, int w, int h) {
        // The offscreen context is made current before the size and program are set up, since GL
        // calls act on the current context. The given SurfaceTexture is stored with no texture id,
        // so destroy() releases it but deletes no texture.
        init(offScreenGLWapper, w, h);
        init(GLHelper.createScreenProgram());
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTextureInfo(EGL offScreenGLWapper, int w, int h) {
        init(offScreenGLWapper, w, h);
        // No SurfaceTexture exists yet; getSurfaceTexture() creates one on first use.
        init(GLHelper.createCamera2DProgram());
    }

    public SurfaceTextureInfo(EGL offScreenGLWapper, Surface surface, int w, int h) {
        init(offScreenGLWapper, w, h);
        init(GLHelper.createMediaCodecProgram());
        // With a Surface set, initEGL() builds the window EGL surface around that Surface instead
        // of around a SurfaceTexture.
        this.surface = surface;
    }

    public static void doGLDraw() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, getShortBuffer().limit(), GLES20.GL_UNSIGNED_SHORT, getShortBuffer());
    }

    /**
     * Renders sourceInfo's external OES texture into its own frame buffer at the given viewport,
     * applying the transform matrix from the latest updateTexImage. glFlush only submits the
     * commands and does not wait for them to finish.
     */
    public static void drawSample2DFrameBuffer(SurfaceTextureInfo sourceInfo, int x, int y, int width, int height) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sourceInfo.frameBuffer);
        GLES20.glUseProgram(sourceInfo.getTextureProgram().program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceInfo.id);
        GLES20.glUniform1i(sourceInfo.getTextureProgram().textureLoc, 0);
        GLHelper.enableVertex(
                sourceInfo.getTextureProgram().postionLoc
                , sourceInfo.getTextureProgram().textureCoordLoc
                , getFloatBuffer1()
                , sourceInfo.getTextureVerticesBuffer()
        );
        GLES20.glUniformMatrix4fv(sourceInfo.getTextureProgram().textureMatrix, 1, false, sourceInfo.getTextureMatrix(), 0);
        GLES20.glViewport(x, y, width, height);
        doGLDraw();
        GLES20.glFlush();
        GLHelper.disableVertex(sourceInfo.getTextureProgram().postionLoc, sourceInfo.getTextureProgram().textureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void destroy() {
        // Each release is guarded so that a partly set-up instance can still be torn down.
        // Failures from the Android objects are logged and ignored so the remaining releases still
        // run.
        if (wapper != null) {
            wapper.uninit();
        }
        if (textureProgram != null) {
            textureProgram.destroy();
            textureProgram = null;
        }
        if (id > 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            id = 0;
        }
        if (surfaceTexture != null) {
            try {
                surfaceTexture.release();
            } catch (Exception e) {
                Log.e(TAG, "destroy: surfaceTexture.release() failed", e);
            }
            surfaceTexture = null;
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                Log.e(TAG, "destroy: surface.release() failed", e);
            }
            surface = null;
        }
        super.destroy();
    }

    /**
     * Frees only the base ViewDate resources and keeps the texture, SurfaceTexture, Surface,
     * program and EGL wrapper.
     */
    public void destroyViewDate() {
        super.destroy();
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Surface s = null;
        // Prefers the stored Surface. Otherwise it wraps the SurfaceTexture in a temporary
        // Surface, which the finally block releases; a stored Surface is left open.
        if (getSurface() != null) {
            s = getSurface();
        } else if (getSurfaceTexture() != null) {
            s = new Surface(getSurfaceTexture());
        }
        if (s == null) {
            bitmap.recycle();
            return null;
        }
        try {
            Canvas lockCanvas = s.lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
            lockCanvas.setBitmap(bitmap);
            s.unlockCanvasAndPost(lockCanvas);
        } finally {
            if (s != getSurface()) {
                s.release();
            }
        }
        return bitmap;
    }

    public static FloatBuffer getFloatBuffer1() {
        return floatBuffer1;
    }

    public static FloatBuffer getFloatBuffer2() {
        return floatBuffer2;
    }

    public static FloatBuffer getFloatBuffer3() {
        return floatBuffer3;
    }

    public static FloatBuffer getFloatBuffer4() {
        return floatBuffer4;
    }

    public static FloatBuffer getFloatBuffer5() {
        return floatBuffer5;
    }

    public static FloatBuffer getFloatBuffer180() {
        return floatBuffer180;
    }

    public static ShortBuffer getShortBuffer() {
        return shortBuffer;
    }

    public int getId() {
        return id;
    }

    public EGL getOffScreenGLWapper() {
        return offScreenGLWapper;
    }

    public void setOffScreenGLWapper(EGL offScreenGLWapper) {
        this.offScreenGLWapper = offScreenGLWapper;
    }

    public EGL getEgl() {
        // Built on first use, which requires the offscreen wrapper to be set already.
        if (wapper == null) {
            initEGL();
        }
        return wapper;
    }

    public Surface getSurface() {
        return surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public SurfaceTexture getSurfaceTexture() {
        // Created on demand with a fresh OES texture. Its id is kept so destroy() can delete it.
        if (surfaceTexture == null) {
            id = GLHelper.createCameraRenderTexture();
            surfaceTexture = new SurfaceTexture(id);
        }
        return surfaceTexture;
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public float[] getTextureMatrix() {
        // Returns a new 16-float array on each call, holding the transform for the image latched
        // by the last updateTexImage.
        float[] matrix = new float[16];
        getSurfaceTexture().getTransformMatrix(matrix);
        return matrix;
    }

    public TextureProgram getTextureProgram() {
        return textureProgram;
    }

    public FloatBuffer getTextureVerticesBuffer() {
        return textureVerticesBuffer;
    }

    public void setTextureVerticesBuffer(FloatBuffer textureVerticesBuffer) {
        this.textureVerticesBuffer = textureVerticesBuffer;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean visibility) {
        this.visibility = visibility;
    }

    public ViewDate getViewDate() {
        // Lazily builds the intermediate frame buffer that Core composites into, sized to match
        // this info. On a size mismatch it is destroyed and rebuilt by one recursive call: for
        // example, a cached 640x480 ViewDate on a 720x1280 info is replaced by a new 720x1280 one.
        if (viewDate == null) {
            viewDate = new ViewDate();
            viewDate.init(getWidth(), getHeight());
            return viewDate;
        } else if (viewDate.getWidth() != getWidth() || viewDate.getHeight() != getHeight()) {
            viewDate.destroy();
            viewDate = null;
            return getViewDate();
        } else {
            return viewDate;
        }

    }

    public void init() {
        setId(GLHelper.createCameraRenderTexture());
    }

    public void init(EGL offScreenGLWapper, int w, int h) {
        this.offScreenGLWapper = offScreenGLWapper;
        GLHelper.makeCurrent(offScreenGLWapper);
        init(w, h);
    }

    public void init(int program) {
        textureProgram = new TextureProgram(program);
    }

    public void initEGL() {
        // getSurfaceTexture() creates one on demand, so a texture wrapper is built whenever no
        // Surface is set. When a Surface is set, only the Surface wrapper is built.
        if (getSurfaceTexture() != null && getSurface() == null) {
            wapper = new EGL(getOffScreenGLWapper().eglContext, getSurfaceTexture());
        }
        if (getSurface() != null) {
            wapper = new EGL(getOffScreenGLWapper().eglContext, getSurface());
        }
    }

    public boolean isInit() {
        // getSurfaceTexture() creates a SurfaceTexture on demand, so calling this can create one
        // as a side effect, and the result then rests on whether a program is set.
        return (getSurfaceTexture() != null || getSurface() != null)
                && getTextureProgram() != null;
    }

    public void setId(int id) {
        // Deletes the old texture and releases the old SurfaceTexture before taking the new id. An
        // id of 0 or below leaves no SurfaceTexture until getSurfaceTexture() makes one.
        if (this.id > 0) {
            GLES20.glDeleteTextures(1, new int[]{this.id}, 0);
        }
        if (surfaceTexture != null) {
            try {
                surfaceTexture.release();
            } catch (Exception e) {
                Log.e(TAG, "setId: surfaceTexture.release() failed", e);
            }
            surfaceTexture = null;
        }
        this.id = id;
        if (id > 0) {
            surfaceTexture = new SurfaceTexture(id);
        }
    }

    /*尺寸变化时释放缓存的viewDate*/
    @Override
    public void setSize(int w, int h) {
        // Unchanged sizes return early and keep the cached ViewDate. Any change destroys it, so
        // getViewDate() rebuilds it at the new size.
        if (getWidth() == w && getHeight() == h) return;
        if (viewDate != null) {
            viewDate.destroy();
        }
        viewDate = null;
        super.setSize(w, h);
    }

    /*直接设置尺寸，不释放viewDate*/
    public void setSizeEx(int w, int h) {
        // Keeps the cached ViewDate; getViewDate() still rebuilds it later if its size no longer
        // matches.
        super.setSize(w, h);
    }

    public boolean updateTexImage() {
        // Latches the newest frame. A failure is logged and reported as false, and Core's onDraw
        // then drops this source for that frame.
        try {
            getSurfaceTexture().updateTexImage();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "updateTexImage failed", e);
            return false;
        }
    }

    public void drawSample2DFrameBuffer() {
        // Uses the position and size held in the inherited x, y, w and h fields.
        drawSample2DFrameBuffer(this, x, y, w, h);
    }

    public void drawSample2DFrameBuffer(int width, int height) {
        drawSample2DFrameBuffer(this, x, y, width, height);
    }
}
