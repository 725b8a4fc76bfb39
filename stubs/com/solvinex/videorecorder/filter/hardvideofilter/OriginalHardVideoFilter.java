// Stand-in for the shader filter base of the missing renderer module behind VideoEngine: builds a program from
// a fragment shader (and an optional vertex shader) and draws a texture through it into a frame buffer.
package com.solvinex.videorecorder.filter.hardvideofilter;

import android.opengl.GLES20;

import com.solvinex.videorecorder.core.GLHelper;
import com.solvinex.videorecorder.tools.GLESTools;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class OriginalHardVideoFilter extends BaseHardVideoFilter {
    private static final String DEFAULT_VERTEX = ""
            + "attribute vec4 aCamPosition;\n"
            + "attribute vec2 aCamTextureCoord;\n"
            + "varying vec2 vCamTextureCoord;\n"
            + "void main() { gl_Position = aCamPosition; vCamTextureCoord = aCamTextureCoord; }\n";

    protected int glProgram;
    protected int glTextureLoc;
    protected int glCamPostionLoc;
    protected int glCamTextureCoordLoc;
    protected ShortBuffer drawIndecesBuffer;
    private final String vertexShader;
    private final String fragmentShader;

    public OriginalHardVideoFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader == null ? DEFAULT_VERTEX : vertexShader;
        this.fragmentShader = fragmentShader;
    }

    @Override
    public void onInit(int VWidth, int VHeight) {
        super.onInit(VWidth, VHeight);
        glProgram = GLESTools.createProgram(vertexShader, fragmentShader);
        glTextureLoc = GLES20.glGetUniformLocation(glProgram, "uCamTexture");
        glCamPostionLoc = GLES20.glGetAttribLocation(glProgram, "aCamPosition");
        glCamTextureCoordLoc = GLES20.glGetAttribLocation(glProgram, "aCamTextureCoord");
        drawIndecesBuffer = GLHelper.getDrawIndecesBuffer();
    }

    protected void onPreDraw() {
    }

    @Override
    public void onDraw(int cameraTexture, int targetFrameBuffer, FloatBuffer shapeBuffer, FloatBuffer textrueBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBuffer);
        GLES20.glUseProgram(glProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cameraTexture);
        GLES20.glUniform1i(glTextureLoc, 0);
        GLHelper.enableVertex(glCamPostionLoc, glCamTextureCoordLoc, shapeBuffer, textrueBuffer);
        onPreDraw();
        GLES20.glViewport(0, 0, outVideoWidth, outVideoHeight);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer);
        GLHelper.disableVertex(glCamPostionLoc, glCamTextureCoordLoc);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void onDestroy() {
        GLES20.glDeleteProgram(glProgram);
    }
}
