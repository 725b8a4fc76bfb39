// Stand-in for the EGL holder of the missing renderer module behind VideoEngine (not the real one):
// an EGL14 display, context and surface, either off-screen (a 1x1 pbuffer) or on a window.
package com.solvinex.videorecorder.model;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class EGL {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private boolean ownsContext;

    /** Off-screen context with a pbuffer surface. */
    public EGL() {
        setup(EGL14.EGL_NO_CONTEXT, null);
    }

    /** Window surface on a SurfaceTexture or Surface, sharing the given context. */
    public EGL(EGLContext shared, Object window) {
        setup(shared, window);
    }

    private void setup(EGLContext shared, Object window) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attrs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attrs, 0, configs, 0, 1, num, 0);
        if (window == null) {
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], shared,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            ownsContext = true;
            eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        } else {
            eglContext = shared;
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], window,
                    new int[]{EGL14.EGL_NONE}, 0);
        }
    }

    public void uninit() {
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (ownsContext && eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
