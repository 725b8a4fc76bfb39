// Stand-in for the program holder of the missing renderer module behind VideoEngine: a program and its locations.
package com.solvinex.videorecorder.core;

import android.opengl.GLES20;

public class TextureProgram {
    public int program;
    public int textureLoc;
    public int postionLoc;
    public int textureCoordLoc;
    public int textureMatrix;

    public TextureProgram(int program) {
        this.program = program;
        textureLoc = GLES20.glGetUniformLocation(program, "uTexture");
        postionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        textureMatrix = GLES20.glGetUniformLocation(program, "uTextureMatrix");
    }

    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
