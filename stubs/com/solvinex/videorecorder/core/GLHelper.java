// Stand-in for the GL helpers of the missing renderer module behind VideoEngine: programs, frame buffers,
// textures and the shared quad buffers the project's compositing code draws with.
package com.solvinex.videorecorder.core;

import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.solvinex.videorecorder.model.EGL;
import com.solvinex.videorecorder.tools.GLESTools;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Builds three shader pairs: a matrix-transformed external OES sampler, its variant that forces
 * alpha to 1, and a plain 2D sampler that the screen and MediaCodec programs share. It also makes
 * an RGBA frame-buffer texture, an external texture, and fresh direct native-order buffers on each
 * call for a full-screen quad drawn as two triangles from four corners. The camera coordinate
 * buffer first maps each coordinate into the centered band left by cropRatio; with 0.2, for
 * example, 0 becomes 0.1 and 1 becomes 0.9. It then reorders the corners: 90 shifts them by one,
 * 64 by two, and 128 reverses them. makeCurrent does nothing for a null EGL.
 */
public class GLHelper {
    private static final String VERTEX = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "uniform mat4 uTextureMatrix;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uTextureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;\n"
            + "}\n";
    private static final String VERTEX_2D = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = aTextureCoord;\n"
            + "}\n";
    private static final String FRAGMENT_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "}\n";
    private static final String FRAGMENT_OES_OPAQUE = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = vec4(texture2D(uTexture, vTextureCoord).rgb, 1.0);\n"
            + "}\n";
    private static final String FRAGMENT_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
            + "}\n";

    private static final float[] SHAPE = {-1f, 1f, -1f, -1f, 1f, -1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 1f, 0f, 0f, 1f, 0f, 1f, 1f};
    private static final short[] INDICES = {0, 1, 2, 0, 2, 3};

    public static int createCamera2DProgram() {
        return GLESTools.createProgram(VERTEX, FRAGMENT_OES);
    }

    public static int createCamera2DOpaqueProgram() {
        return GLESTools.createProgram(VERTEX, FRAGMENT_OES_OPAQUE);
    }

    public static int createScreenProgram() {
        return GLESTools.createProgram(VERTEX_2D, FRAGMENT_2D);
    }

    public static int createMediaCodecProgram() {
        return GLESTools.createProgram(VERTEX_2D, FRAGMENT_2D);
    }

    /** An RGBA texture of w x h attached to a new frame buffer. */
    public static void createCamFrameBuff(int[] frameBuffer, int[] frameBufferTex, int w, int h) {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, frameBufferTex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTex[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, frameBufferTex[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** An external OES texture for a SurfaceTexture. */
    public static int createCameraRenderTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    public static void makeCurrent(EGL egl) {
        if (egl != null) {
            EGL14.eglMakeCurrent(egl.eglDisplay, egl.eglSurface, egl.eglSurface, egl.eglContext);
        }
    }

    public static void enableVertex(int posLoc, int texLoc, FloatBuffer shapeBuffer, FloatBuffer texBuffer) {
        GLES20.glEnableVertexAttribArray(posLoc);
        GLES20.glEnableVertexAttribArray(texLoc);
        shapeBuffer.position(0);
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 8, shapeBuffer);
        texBuffer.position(0);
        GLES20.glVertexAttribPointer(texLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
    }

    public static void disableVertex(int posLoc, int texLoc) {
        GLES20.glDisableVertexAttribArray(posLoc);
        GLES20.glDisableVertexAttribArray(texLoc);
    }

    public static FloatBuffer getShapeVerticesBuffer() {
        return floats(SHAPE);
    }

    public static FloatBuffer getScreenTextureVerticesBuffer() {
        return floats(TEXTURE);
    }

    /** Texture coordinates for a direction flag: 90 turns a quarter, 64 a half, 128 mirrors; crop trims each side. */
    public static FloatBuffer getCamera2DTextureVerticesBuffer(int directionFlag, float cropRatio) {
        float[] t = TEXTURE.clone();
        for (int i = 0; i < t.length; i++) {
            t[i] = cropRatio / 2f + t[i] * (1f - cropRatio);
        }
        if (directionFlag == 90) {
            t = new float[]{t[2], t[3], t[4], t[5], t[6], t[7], t[0], t[1]};
        } else if (directionFlag == 64) {
            t = new float[]{t[4], t[5], t[6], t[7], t[0], t[1], t[2], t[3]};
        } else if (directionFlag == 128) {
            t = new float[]{t[6], t[7], t[4], t[5], t[2], t[3], t[0], t[1]};
        }
        return floats(t);
    }

    public static ShortBuffer getDrawIndecesBuffer() {
        ShortBuffer b = ByteBuffer.allocateDirect(INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        b.put(INDICES).position(0);
        return b;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        b.put(values).position(0);
        return b;
    }
}
