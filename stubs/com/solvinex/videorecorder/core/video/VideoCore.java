// Stand-in for the compositing renderer behind VideoEngine (the real engine is not rebuilt here). It owns an
// off-screen EGL context on a GL thread (the project's Core), runs posted GL work there, and at the frame rate
// clears a canvas frame buffer, hands it to the composite callback, then shows the result on the preview
// SurfaceTexture, on the external encoder Surface and, while recording, on an H.264 encoder feeding a muxer.
package com.solvinex.videorecorder.core.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.solvinex.videorecorder.core.GLHelper;
import com.solvinex.videorecorder.encoder.MediaMuxerWrapper;
import com.solvinex.videorecorder.model.EGL;
import com.solvinex.videorecorder.model.MediaMakerConfig;
import com.solvinex.videorecorder.model.RecordConfig;

import java.nio.ByteBuffer;

public class VideoCore {
    private static final String TAG = "VideoCore";

    public interface CompositeCallback {
        void onComposite(int screenTexture, int timestamp);
    }

    private MediaMakerConfig mediaMakerConfig;
    private final Core core;
    private final Handler videoGLHandler;
    private EGL offScreenEgl;
    private SurfaceTextureInfo canvasInfo;
    private SurfaceTextureInfo screenInfo;
    private SurfaceTextureInfo encoderInfo;
    private SurfaceTextureInfo recordInfo;
    private SurfaceTexture camTexture;
    private volatile CompositeCallback compositeCallback;
    private boolean running;
    private final long startNs = System.nanoTime();
    private MediaCodec recordEncoder;
    private MediaMuxerWrapper recordMuxer;
    private int recordTrack = -1;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public VideoCore(MediaMakerConfig config) {
        mediaMakerConfig = config;
        core = new Core("VideoCore-GL");
        videoGLHandler = new Handler(core.getLooper());
    }

    public Handler getVideoGLHandler() {
        return videoGLHandler;
    }

    public void postToGlThread(Runnable r) {
        videoGLHandler.post(r);
    }

    private void runOnGl(Runnable r) {
        if (Looper.myLooper() == core.getLooper()) r.run();
        else videoGLHandler.post(r);
    }

    public void prepare(RecordConfig recordConfig) {
        runOnGl(() -> {
            offScreenEgl = new EGL();
            canvasInfo = new SurfaceTextureInfo(offScreenEgl, mediaMakerConfig.videoWidth, mediaMakerConfig.videoHeight);
        });
    }

    public void setCompositeCallback(CompositeCallback callback) {
        compositeCallback = callback;
    }

    /** Starts the frame loop without any preview surface. */
    public void startHeadlessMode() {
        runOnGl(() -> {
            if (running) return;
            running = true;
            videoGLHandler.post(frameLoop);
        });
    }

    public void startPreview(SurfaceTexture surfaceTexture, int w, int h) {
        runOnGl(() -> {
            releaseScreen();
            screenInfo = new SurfaceTextureInfo(offScreenEgl, surfaceTexture, w, h);
            GLHelper.makeCurrent(offScreenEgl);
            startHeadlessMode();
        });
    }

    public void stopPreview(boolean clearFrame) {
        runOnGl(this::releaseScreen);
    }

    public void updatePreview(int w, int h) {
        runOnGl(() -> {
            if (screenInfo != null) screenInfo.setSizeEx(w, h);
        });
    }

    public void updateCamTexture(SurfaceTexture surfaceTexture) {
        camTexture = surfaceTexture;
    }

    public void onFrameAvailable() {
        runOnGl(() -> {
            if (camTexture != null) {
                try {
                    camTexture.updateTexImage();
                } catch (RuntimeException e) {
                    Log.w(TAG, "camera texture update failed", e);
                }
            }
        });
    }

    /** The composited frame is also drawn into this Surface (an encoder's input); null detaches it. */
    public void setExternalEncoderSurface(Surface surface) {
        runOnGl(() -> {
            encoderInfo = releaseOutput(encoderInfo);
            if (surface != null) {
                encoderInfo = new SurfaceTextureInfo(offScreenEgl, surface, mediaMakerConfig.videoWidth, mediaMakerConfig.videoHeight);
                GLHelper.makeCurrent(offScreenEgl);
            }
        });
    }

    /** Encodes the composited frames as H.264 into the muxer's video track until stopRecording. */
    public boolean startRecording(MediaMuxerWrapper muxer) {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    mediaMakerConfig.videoWidth, mediaMakerConfig.videoHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mediaMakerConfig.mediacdoecAVCBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mediaMakerConfig.mediacodecAVCFrameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mediaMakerConfig.mediacodecAVCIFrameInterval);
            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface input = encoder.createInputSurface();
            encoder.start();
            runOnGl(() -> {
                recordEncoder = encoder;
                recordMuxer = muxer;
                recordTrack = -1;
                recordInfo = new SurfaceTextureInfo(offScreenEgl, input, mediaMakerConfig.videoWidth, mediaMakerConfig.videoHeight);
                GLHelper.makeCurrent(offScreenEgl);
            });
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startRecording failed", e);
            return false;
        }
    }

    public void stopRecording() {
        runOnGl(() -> {
            MediaCodec encoder = recordEncoder;
            MediaMuxerWrapper muxer = recordMuxer;
            recordEncoder = null;
            recordMuxer = null;
            if (encoder != null) {
                try {
                    encoder.signalEndOfInputStream();
                    drain(encoder, muxer, true);
                    encoder.stop();
                } catch (Exception e) {
                    Log.w(TAG, "stopRecording: encoder stop failed", e);
                }
                encoder.release();
            }
            recordInfo = releaseOutput(recordInfo);
            if (muxer != null) muxer.stop();
        });
    }

    public void destroy() {
        runOnGl(() -> {
            running = false;
            videoGLHandler.removeCallbacks(frameLoop);
            releaseScreen();
            encoderInfo = releaseOutput(encoderInfo);
            if (canvasInfo != null) canvasInfo.destroy();
            canvasInfo = null;
            if (offScreenEgl != null) offScreenEgl.uninit();
            core.quitSafely();
        });
        if (recordEncoder != null) stopRecording();
    }

    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long start = SystemClock.uptimeMillis();
            try {
                drawFrame();
            } catch (RuntimeException e) {
                Log.w(TAG, "frame failed", e);
            }
            int fps = Math.max(1, mediaMakerConfig.videoFPS);
            videoGLHandler.postAtTime(this, start + 1000L / fps);
        }
    };

    private void drawFrame() {
        if (canvasInfo == null) return;
        GLHelper.makeCurrent(offScreenEgl);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, canvasInfo.frameBuffer);
        GLES20.glViewport(0, 0, canvasInfo.getWidth(), canvasInfo.getHeight());
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        long nowNs = System.nanoTime();
        CompositeCallback callback = compositeCallback;
        if (callback != null) {
            callback.onComposite(canvasInfo.frameBuffer, (int) ((nowNs - startNs) / 1_000_000L));
        }
        if (screenInfo != null) core.drawScreen(screenInfo, canvasInfo, 0, 0);
        if (encoderInfo != null) core.drawMediaCodec(encoderInfo, canvasInfo.frameBufferTexture, nowNs);
        if (recordInfo != null) {
            core.drawMediaCodec(recordInfo, canvasInfo.frameBufferTexture, nowNs);
            drain(recordEncoder, recordMuxer, false);
        }
        GLHelper.makeCurrent(offScreenEgl);
    }

    private void drain(MediaCodec encoder, MediaMuxerWrapper muxer, boolean endOfStream) {
        if (encoder == null || muxer == null) return;
        // real time: the drain must end even while a paused main looper holds the uptime clock
        long deadline = System.nanoTime() + (endOfStream ? 1_000_000_000L : 0);
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 10_000 : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                recordTrack = muxer.addTrack(encoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (data != null && !config && bufferInfo.size > 0 && recordTrack >= 0) {
                    muxer.writeSampleData(recordTrack, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            } else if (!endOfStream || System.nanoTime() > deadline) {
                return;
            }
        }
    }

    private void releaseScreen() {
        if (screenInfo != null) {
            screenInfo.setSurfaceTexture(null);
            screenInfo.destroy();
            screenInfo = null;
        }
    }

    /** The output Surface belongs to its owner, so it is detached before the info is destroyed. */
    private SurfaceTextureInfo releaseOutput(SurfaceTextureInfo info) {
        if (info != null) {
            info.setSurface(null);
            info.destroy();
        }
        return null;
    }
}
