/*
 * Screen-casting activity. Once camera permission is held, a dialog offers mode and quality, and
 * the screen-capture result arriving in onActivityResult drives the pipeline. That path takes
 * size, frame rate and bitrate from PRESETS[qualityIndex], starts an H.264 encoder, and points a
 * MediaProjection virtual display at the encoder's input surface before switching the controls to
 * casting. stopCasting releases the virtual display, projection, camera bindings, encoder,
 * transmitter and service in that order and resets the UI; it runs on capture denial and on
 * destroy. startCameraPreview separately binds a CameraX preview with the chosen lens to a given
 * surface.
 */
package com.pridevia.app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.FragmentActivity;

import com.pridevia.app.overlaylayer.editor.ScoreActionClickListener;
import com.pridevia.app.platform.H264EncoderSurface;
import com.pridevia.app.platform.WebSocketTransmitter;
import com.pridevia.app.service.PhoneCastService;

import live.yidaobo.app.R;

public class PhoneCameraActivity extends FragmentActivity {

    private static final String TAG = "PhoneCameraActivity";
    /**
     * Request code that onActivityResult reacts to; results with any other code are ignored there.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1001;
    /**
     * Request code checked in onRequestPermissionsResult; results for other codes return early.
     */
    private static final int REQUEST_PERMISSIONS = 1002;


    public PreviewView previewView;
    public TextView statusText;
    public TextView urlText;

    public Button startButton;
    public Button stopButton;
    public Button switchCameraButton;

    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;

    // Input surface of the encoder
    public Surface surface;

    public WebSocketTransmitter transmitter;
    public H264EncoderSurface encoder;
    public ProcessCameraProvider cameraProvider;
    /**
     * Its lifecycle registry is forced to DESTROYED by ScreenActionListener action 1.
     */
    public LifecycleHolder stateHolder;

    public String currentUrl;

    /**
     * Only the value "CAMERA" lets updateControls show the switch-camera button while casting.
     */
    public String lensMode = "CAMERA";
    // 0 = 640x480, 1 = 1280x720, 2 = 1920x1080
    public int qualityIndex = 1;
    // CameraSelector lens facing: LENS_FACING_BACK or LENS_FACING_FRONT
    public int lensFacing = CameraSelector.LENS_FACING_BACK;

    // width, height, fps, bitrate(kbps)
    public static final int[][] PRESETS = {
            {640, 480, 25, 1500},
            {1280, 720, 30, 4000},
            {1920, 1080, 30, 8000},
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_camera);

        getWindow().setStatusBarColor(Color.parseColor("#00bc70"));
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewView = findViewById(R.id.cameraPreviewView);
        statusText = findViewById(R.id.tvStatus);
        urlText = findViewById(R.id.tvUrl);

        startButton = findViewById(R.id.btnStart);
        stopButton = findViewById(R.id.btnStop);
        switchCameraButton = findViewById(R.id.btnSwitchCamera);

        // The index chooses which action the shared listener class runs for each button.
        startButton.setOnClickListener(new PhoneCameraClickListener(this, 0));
        stopButton.setOnClickListener(new PhoneCameraClickListener(this, 1));
        switchCameraButton.setOnClickListener(new PhoneCameraClickListener(this, 2));

        // Kept for onActivityResult, which turns the capture grant into a MediaProjection.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // If camera permission is already held, the mode dialog opens at once; otherwise it waits
        // for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showModeDialog();
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO},
                    REQUEST_PERMISSIONS);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) return;

        // Every returned result must be granted; an empty results array leaves allGranted true and
        // also opens the dialog.
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            showModeDialog();
        } else {
            Toast.makeText(this, "需要相机权限", Toast.LENGTH_LONG).show();
            // Without the permissions the activity closes instead of showing the dialog.
            finish();
        }
    }

    public final void showModeDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_phone_mode);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RadioGroup modeGroup = dialog.findViewById(R.id.radioMode);
        RadioGroup qualityGroup = dialog.findViewById(R.id.radioQuality);

        // The defaults match the field defaults: camera mode and the 720p preset at qualityIndex
        // 1.
        modeGroup.check(R.id.radioCamera);
        qualityGroup.check(R.id.radioQuality720);

        // One-element array, so the start-button listener and the dismiss listener share one
        // mutable flag.
        final boolean[] dialogDismissedBySelection = {false};

        dialog.findViewById(R.id.btnStartScan).setOnClickListener(new ScoreActionClickListener(
                this, modeGroup, qualityGroup, dialogDismissedBySelection, dialog, 12));

        dialog.setOnDismissListener(new PhoneCameraDismissListener(this, dialogDismissedBySelection, 0));

        dialog.show();
    }

    public final void startCameraPreview(Surface surface, int width, int height) {
        try {
            if (cameraProvider == null) {
                // get() blocks until the provider future completes; the instance is cached for
                // later calls and for stopCasting.
                cameraProvider = ProcessCameraProvider.getInstance(this).get();
            }
            // Earlier use cases are unbound first, so only the preview built below stays bound.
            cameraProvider.unbindAll();

            Preview preview = new Preview.Builder()
                    .setTargetResolution(new Size(width, height))
                    .setTargetRotation(Surface.ROTATION_0)
                    .build();

            preview.setSurfaceProvider(new CameraSurfaceProvider(this, surface));

            CameraSelector cameraSelector = new CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build();

            // Binding to this activity makes the camera start and stop with the activity
            // lifecycle.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview);
            Toast.makeText(this, "相机已绑定，开始推流", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start camera preview", e);
            Toast.makeText(this, "相机启动失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public final void stopCasting() {
        // Each resource is checked for null and then cleared, so a second call, or a call before
        // casting began, skips what is already gone.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        if (encoder != null) {
            encoder.stop();
            encoder = null;
        }

        // The surface came from encoder.start(), so only the reference is dropped once the encoder
        // has stopped.
        surface = null;

        if (transmitter != null) {
            transmitter.disconnect();
            transmitter = null;
        }

        stopService(new Intent(this, PhoneCastService.class));

        // The UI is reset last, after all capture and network resources are released.
        previewView.setVisibility(View.GONE);
        updateControls(false);
        statusText.setText("准备就绪");
        statusText.setTextColor(Color.GRAY);
        urlText.setText("");
        currentUrl = null;
    }

    public final void updateControls(boolean casting) {
        startButton.setVisibility(casting ? View.GONE : View.VISIBLE);
        stopButton.setVisibility(casting ? View.VISIBLE : View.GONE);
        // The switch button appears only while casting in CAMERA mode.
        switchCameraButton.setVisibility(
                (casting && "CAMERA".equals(lensMode))
                        ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode == RESULT_OK && data != null) {
                // Example with qualityIndex 1 on a 1080x2400 screen: the preset gives 30 fps and
                // 4000 kbps, so bitrate becomes 4,000,000; the width is the preset's smaller side,
                // 720, and the height is 2400 * 720 / 1080 = 1600, keeping the screen's aspect
                // ratio.
                int[] p = PRESETS[qualityIndex];
                int fps = p[2];
                int bitrate = p[3] * 1000;

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                int srcWidth = metrics.widthPixels;
                int srcHeight = metrics.heightPixels;
                int encoderLong = Math.min(p[0], p[1]);
                int encoderShort = srcHeight * encoderLong / srcWidth;
                // Integer division truncates, and an odd height is raised by one (1281 becomes
                // 1282), keeping both dimensions even as H.264 encoders with 4:2:0 input expect.
                if (encoderShort % 2 != 0) encoderShort += 1;
                int encWidth = encoderLong;
                int encHeight = encoderShort;

                // 1. 启动编码器 → Surface
                encoder = new H264EncoderSurface(encWidth, encHeight, bitrate, fps,
                        new PhoneCameraCallback(this, 0));
                // A null surface means the encoder did not start; the branch below releases what
                // exists and returns before any projection is requested.
                surface = encoder.start();

                if (surface == null) {
                    Toast.makeText(this, "编码器启动失败，请尝试降低清晰度", Toast.LENGTH_LONG).show();
                    statusText.setText("编码器启动失败");
                    statusText.setTextColor(0xFFF44336);
                    if (encoder != null) { encoder.stop(); encoder = null; }
                    if (transmitter != null) { transmitter.disconnect(); transmitter = null; }
                    stopService(new Intent(this, PhoneCastService.class));
                    updateControls(false);
                    return;
                }

                // 2. MediaProjection → VirtualDisplay → encoder Surface
                try {
                    // A SecurityException from this call or the two that follow is caught below,
                    // and casting is then rolled back.
                    mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                    // A callback must be registered before the virtual display is created.
                    mediaProjection.registerCallback(new MediaProjection.Callback() { }, null);
                    // The display uses the encoder's size and density 320, and the auto-mirror
                    // flag copies the screen onto the encoder's input surface.
                    virtualDisplay = mediaProjection.createVirtualDisplay(
                            "PhoneCameraCast", encWidth, encHeight, 320,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            surface, null, null);
                } catch (SecurityException e) {
                    // Cleanup matches the null-surface branch and additionally clears the surface
                    // reference.
                    Log.e(TAG, "MediaProjection failed (FGS not ready?): " + e.getMessage(), e);
                    Toast.makeText(this, "屏幕采集启动失败: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    if (encoder != null) { encoder.stop(); encoder = null; }
                    surface = null;
                    if (transmitter != null) { transmitter.disconnect(); transmitter = null; }
                    stopService(new Intent(this, PhoneCastService.class));
                    updateControls(false);
                    statusText.setText("屏幕采集失败");
                    statusText.setTextColor(0xFFF44336);
                    return;
                }

                // Reached only when both the encoder and the virtual display were created.
                updateControls(true);
                statusText.setText("投屏中（录屏）");
                statusText.setTextColor(0xFF4CAF50);

            } else {
                // A refused grant or a null result intent both lead to a full teardown through
                // stopCasting.
                Toast.makeText(this, "未授予屏幕录制权限", Toast.LENGTH_SHORT).show();
                stopCasting();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Teardown runs on every destroy, whether or not casting was ever started.
        stopCasting();
        super.onDestroy();
    }
}
