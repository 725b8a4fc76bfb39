/*
 * Runs casting-session steps on the UI thread, chosen by kind. Kinds 0 and 1 show the first-frame
 * and send-failure toasts, and kind 2 connects to the scanned address. Kind 3 starts capture, and
 * any higher kind tears the session down. FrameSendCallback posts kinds 0 and 1, and
 * ReportDrawnCallback posts kinds 3 and 4. Every step reads and writes the shared fields of
 * PhoneCameraActivity: transmitter, encoder, surface, projection objects and status text.
 */
package com.pridevia.app;

import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.widget.Toast;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.pridevia.app.platform.H264EncoderSurface;
import com.pridevia.app.platform.WebSocketTransmitter;
import com.pridevia.app.service.PhoneCastService;

public final class PhoneCameraUiTask implements Runnable {
    public final int kind;
    public final PhoneCameraActivity activity;

    public PhoneCameraUiTask(PhoneCameraActivity phoneCameraActivity, int kind) {
        this.kind = kind;
        this.activity = phoneCameraActivity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        PhoneCameraActivity phoneCameraActivity = this.activity;
        switch (kind) {
            case 0:
                phoneCameraActivity.getClass();
                Toast.makeText(phoneCameraActivity, "首帧已发送!", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                phoneCameraActivity.getClass();
                Toast.makeText(phoneCameraActivity, "发送失败!", Toast.LENGTH_LONG).show();
                break;
            case 2:
                String url = phoneCameraActivity.currentUrl;
                if (url != null && !url.isEmpty()) {
                    phoneCameraActivity.urlText.setText("地址: " + phoneCameraActivity.currentUrl);
                    phoneCameraActivity.statusText.setText("连接中...");
                    // The foreground service starts before connecting; both the encoder-failure
                    // path and the teardown branch stop it again.
                    androidx.core.content.ContextCompat.startForegroundService(phoneCameraActivity, new Intent(phoneCameraActivity, (Class<?>) PhoneCastService.class));
                    // The device name is the manufacturer and model joined by a space. The
                    // transmitter is stored on the activity before connect(), so FrameSendCallback
                    // and the other kinds can reach it. Its two ReportDrawnCallbacks post kind 3
                    // and kind 4 tasks.
                    String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                    (phoneCameraActivity.transmitter = new WebSocketTransmitter(phoneCameraActivity.currentUrl, deviceName, phoneCameraActivity.lensMode, new ReportDrawnCallback(phoneCameraActivity, 0), new ReportDrawnCallback(phoneCameraActivity, 1), new PhoneCameraCallback(phoneCameraActivity, 1)))
                            .connect();
                    break;
                } else {
                    Toast.makeText(phoneCameraActivity, "未获取到连接地址", Toast.LENGTH_SHORT).show();
                    break;
                }
            case 3:
                phoneCameraActivity.statusText.setText("已连接，启动编码...");
                Toast.makeText(phoneCameraActivity, "已连接，启动编码...", Toast.LENGTH_SHORT).show();
                // Only a lensMode of exactly "CAMERA" takes the encoder-and-camera path; any other
                // mode, including null, requests screen capture.
                if ("CAMERA".equals(phoneCameraActivity.lensMode)) {
                    // A preset row is read as width, height, fps and a fourth value multiplied by
                    // 1000. For example, a row {1280, 720, 30, 4000} passes 4000000. qualityIndex
                    // must be inside PRESETS, or this throws.
                    int[] preset = PhoneCameraActivity.PRESETS[phoneCameraActivity.qualityIndex];
                    int width = preset[0];
                    int height = preset[1];
                    int fps = preset[2];
                    // Fresh zeroed counters for each encoder mean the first-frame and
                    // first-failure toasts can appear again for every new encoder.
                    H264EncoderSurface newEncoder = new H264EncoderSurface(width, height, preset[3] * 1000, fps, new FrameSendCallback(phoneCameraActivity, new int[]{0}, new int[]{0}));
                    phoneCameraActivity.encoder = newEncoder;
                    // The surface returned by start() is kept on the activity for the camera
                    // preview, and a null return is treated as failure.
                    if ((phoneCameraActivity.surface = newEncoder.start()) == null) {
                        Toast.makeText(phoneCameraActivity, "编码器启动失败，请尝试降低清晰度", Toast.LENGTH_LONG).show();
                        phoneCameraActivity.statusText.setText("编码器启动失败");
                        phoneCameraActivity.statusText.setTextColor(-769226);
                        // On failure the session is unwound in order: encoder, transmitter,
                        // service, and then the controls are reset.
                        H264EncoderSurface h264EncoderSurface = phoneCameraActivity.encoder;
                        if (h264EncoderSurface != null) {
                            h264EncoderSurface.stop();
                            phoneCameraActivity.encoder = null;
                        }
                        WebSocketTransmitter webSocketTransmitter = phoneCameraActivity.transmitter;
                        if (webSocketTransmitter != null) {
                            webSocketTransmitter.disconnect();
                            phoneCameraActivity.transmitter = null;
                        }
                        phoneCameraActivity.stopService(new Intent(phoneCameraActivity, (Class<?>) PhoneCastService.class));
                        phoneCameraActivity.updateControls(false);
                        break;
                    } else {
                        Toast.makeText(phoneCameraActivity, "编码器启动成功", Toast.LENGTH_SHORT).show();
                        // 0 is View.VISIBLE. The preview is shown before the camera is bound to
                        // the encoder surface at the preset size.
                        phoneCameraActivity.previewView.setVisibility(0);
                        phoneCameraActivity.startCameraPreview(phoneCameraActivity.surface, width, height);
                        phoneCameraActivity.updateControls(true);
                        phoneCameraActivity.statusText.setText("投屏中（摄像头）");
                        phoneCameraActivity.statusText.setTextColor(-11751600);
                        break;
                    }
                } else {
                    // Screen mode launches the system capture-consent intent, and its result
                    // returns to the activity with request code 1001.
                    phoneCameraActivity.startActivityForResult(phoneCameraActivity.projectionManager.createScreenCaptureIntent(), 1001);
                    break;
                }
            default:
                // Teardown releases each resource only if it is present and then clears its field,
                // so a second run finds nothing to release.
                phoneCameraActivity.statusText.setText("已断开");
                phoneCameraActivity.statusText.setTextColor(-26624);
                VirtualDisplay virtualDisplay = phoneCameraActivity.virtualDisplay;
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    phoneCameraActivity.virtualDisplay = null;
                }
                MediaProjection mediaProjection = phoneCameraActivity.mediaProjection;
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    phoneCameraActivity.mediaProjection = null;
                }
                ProcessCameraProvider processCameraProvider = phoneCameraActivity.cameraProvider;
                if (processCameraProvider != null) {
                    // The camera is unbound from its outputs before the encoder that owns the
                    // surface is stopped.
                    processCameraProvider.unbindAll();
                }
                H264EncoderSurface h264EncoderSurface2 = phoneCameraActivity.encoder;
                if (h264EncoderSurface2 != null) {
                    h264EncoderSurface2.stop();
                    phoneCameraActivity.encoder = null;
                }
                phoneCameraActivity.surface = null;
                phoneCameraActivity.stopService(new Intent(phoneCameraActivity, (Class<?>) PhoneCastService.class));
                // 8 is View.GONE, which hides the preview area.
                phoneCameraActivity.previewView.setVisibility(8);
                phoneCameraActivity.updateControls(false);
                break;
        }
    }
}
