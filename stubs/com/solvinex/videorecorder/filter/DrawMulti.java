// Stand-in for the two-texture blend program of the missing renderer module behind VideoEngine: draws an
// image texture over a base texture inside a rect (left, top, right, bottom as fractions).
package com.solvinex.videorecorder.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.solvinex.videorecorder.tools.GLESTools;

public class DrawMulti {
    private static final String VS = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() { gl_Position = aPosition; vTextureCoord = aTextureCoord; }\n";
    private static final String FS = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D uCamTexture;\n"
            + "uniform sampler2D uImageTexture;\n"
            + "uniform vec4 uImageRect;\n"
            + "void main() {\n"
            + "  vec4 base = texture2D(uCamTexture, vTextureCoord);\n"
            + "  vec2 p = vec2(vTextureCoord.x, 1.0 - vTextureCoord.y);\n"
            + "  if (p.x >= uImageRect.x && p.x <= uImageRect.z && p.y >= uImageRect.y && p.y <= uImageRect.w) {\n"
            + "    vec2 q = (p - uImageRect.xy) / (uImageRect.zw - uImageRect.xy);\n"
            + "    vec4 img = texture2D(uImageTexture, vec2(q.x, 1.0 - q.y));\n"
            + "    gl_FragColor = mix(base, img, img.a);\n"
            + "  } else { gl_FragColor = base; }\n"
            + "}\n";

    public int glProgram;
    public int glCamPostionLoc;
    public int glCamTextureCoordLoc;
    public int glCamTextureLoc;
    public int glImageTextureLoc;
    public int glImageRectLoc;

    public DrawMulti(Context context) {
        glProgram = GLESTools.createProgram(VS, FS);
        glCamPostionLoc = GLES20.glGetAttribLocation(glProgram, "aPosition");
        glCamTextureCoordLoc = GLES20.glGetAttribLocation(glProgram, "aTextureCoord");
        glCamTextureLoc = GLES20.glGetUniformLocation(glProgram, "uCamTexture");
        glImageTextureLoc = GLES20.glGetUniformLocation(glProgram, "uImageTexture");
        glImageRectLoc = GLES20.glGetUniformLocation(glProgram, "uImageRect");
    }

    public void destroy() {
        GLES20.glDeleteProgram(glProgram);
    }
}
