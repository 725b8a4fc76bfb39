/*
 * Drives the director screen, Main5Activity, through Robolectric. open builds it with an orient
 * extra, gives its preview a 720x1280 surface texture and runs the main looper; tests then click
 * views, answer dialogs found through ShadowDialog and send touches built by touch. Work that
 * finishes off the main thread is polled with AndroidPlatformSurfaceTest.waitFor. Each director
 * built through director is kept in opened and torn down after the test. Streaming tests publish
 * to the project's RTMP server on a free local port and stop it in finally.
 */
package com.pridevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.pridevia.app.beauty.BeautyManager;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.app.platform.AndroidCameraInput.ConnectionStatus;
import com.pridevia.app.platform.AndroidPlatformSurfaceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import live.yidaobo.app.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrideViaApp.class)
public class Main5ActivityTest {

    /**
     * Runs the tasks due on the main looper, so work that views and dialogs post takes effect
     * before a test asserts on it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Directors opened by a test are destroyed after it, so their engines stop before the next test.
    static final List<ActivityController<Main5Activity>> opened = new ArrayList<>();

    /**
     * Pause, stop and destroy walk each activity down its lifecycle in order. The final idle runs
     * what those callbacks post, and clearing the static list keeps the next test from destroying
     * these directors again.
     */
    @After
    public void destroyDirectors() {
        for (ActivityController<Main5Activity> controller : opened) controller.pause().stop().destroy();
        opened.clear();
        idle();
    }

    /**
     * setup runs create, start and resume and makes the window visible; the controller is recorded
     * so destroyDirectors can tear it down.
     */
    static Main5Activity director(Intent intent) {
        ActivityController<Main5Activity> controller = Robolectric.buildActivity(Main5Activity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * orient 1 asks for portrait and 0 for landscape, as mainPageOpensDirectorInBothOrientations
     * checks. The surface listener is called directly with a new SurfaceTexture, and its 720x1280
     * becomes the director's canvas size.
     */
    static Main5Activity open(int orient) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main5Activity.class).putExtra("orient", orient);
        Main5Activity activity = director(intent);
        activity.previewTextureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        idle();
        return activity;
    }

    /** The project's RTMP server on a free port of this machine. */
    static app.rtmp.RtmpServer startLocalServer() throws Exception {
        app.rtmp.RtmpServer server = new app.rtmp.RtmpServer();
        // Port 0 lets the system pick a free port; callers read server.port after start to build
        // the URL.
        server.port = 0;
        server.start();
        return server;
    }

    /**
     * Lists the source class of each layer in the view model's order, so a test can compare the
     * layer stack with a List.of VideoSource subclasses.
     */
    static List<Class<?>> sourceKinds(Main5Activity activity) {
        List<Class<?>> kinds = new ArrayList<>();
        for (CompositingLayer layer : activity.directorViewModel.getLayerStateValue()) kinds.add(layer.getSource().getClass());
        return kinds;
    }

    /**
     * Builds one pointer per x,y pair, with ids counting up from 0 and both times set to now. For
     * example, touch(ACTION_MOVE, 300, 600, 500, 600) gives two pointers 200 px apart. xy.length /
     * 2 truncates, so an odd last value is ignored.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, buttons, device, edge flags, source and flags are 0, and both precisions are
        // 1.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void mainPageOpensDirectorInBothOrientations() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        // WelcomeActivity forwards to MainPageActivity on the first idle and finishes itself.
        assertEquals(MainPageActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        MainPageActivity page = Robolectric.buildActivity(MainPageActivity.class).setup().get();
        int[] buttons = {R.id.btnVertical, R.id.btnHorizon, R.id.btnPhoneCamera, R.id.btnVelreVel};
        for (int id : buttons) assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        // Each row holds a button id, the expected orient extra and the expected requested
        // orientation: vertical sends 1 and locks portrait, and horizon sends 0 and locks
        // landscape.
        int[][] cases = {{R.id.btnVertical, 1, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {R.id.btnHorizon, 0, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}};
        for (int[] c : cases) {
            page.findViewById(c[0]).performClick();
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(Main5Activity.class.getName(), started.getComponent().getClassName());
            assertEquals(c[1], started.getIntExtra("orient", -1));
            Main5Activity director = director(started);
            assertEquals(c[2], director.getRequestedOrientation());
        }
    }

    @Test
    public void engineStartsOnPreviewSurfaceWithOverlayBridgeAndTouch() {
        Main5Activity activity = open(1);
        // The canvas takes the 720x1280 size that open passes to the surface listener.
        assertEquals(720, activity.directorViewModel.getCanvasWidth());
        assertEquals(1280, activity.directorViewModel.getCanvasHeight());
        assertNotNull(Main5Activity.getOverlayLayerBridge(activity));
        assertNotNull(activity.viewTouch);
    }

    @Test
    public void layersOfEachSourceKindAddedFromMenu() {
        Main5Activity activity = open(0);
        // Menu items 3, 4 and 5 add a layer at once, while item 2 asks for a URL first and is
        // answered separately below. The expected list follows the order in which the layers are
        // added.
        for (int item : new int[]{3, 4, 5}) {
            activity.findViewById(R.id.btnAddLayer).performClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        }
        activity.findViewById(R.id.btnAddLayer).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(urlDialog).getView()).setText("rtsp://127.0.0.1:8554/cam");
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The two static hooks take URIs directly: the png ends up as an Image layer and the mp4
        // as a Video layer, last in the stack.
        Main5Activity.onSourceListUpdated(activity, Collections.singletonList(Uri.parse("file:///sdcard/a.png")));
        Main5Activity.newLayersAdded(activity, Collections.singletonList(Uri.parse("file:///sdcard/a.mp4")));
        idle();
        assertEquals(List.of(VideoSource.Camera.class, VideoSource.ActionCamera.class, VideoSource.RemoteSource.class,
                VideoSource.NetworkStream.class, VideoSource.Image.class, VideoSource.Video.class), sourceKinds(activity));
    }

    @Test
    public void touchSelectsMovesAndScalesLayer() {
        Main5Activity activity = open(1);
        Main5Activity.onSourceListUpdated(activity, Collections.singletonList(Uri.parse("file:///sdcard/a.png")));
        idle();
        View preview = Main5Activity.getPreviewTextureView(activity);
        // The down lands at the centre of the 720x1280 canvas, on the image layer, and selects it.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 360, 640));
        assertNotNull(activity.directorViewModel.getSelectedHandleValue());
        // A 72 px drag to the right on the 720 px wide canvas moves the layer by 72 / 720 = 0.1 of
        // the width, which is the x asserted next.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 432, 640));
        CompositingLayer moved = activity.directorViewModel.getLayerStateValue().get(0);
        assertEquals(0.1f, moved.getRect().getX(), 0.001f);
        // Two pointers 200 px apart and then 100 px apart form a pinch that halves their spread,
        // so the selected layer's width must shrink.
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 600, 500, 600));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 350, 600, 450, 600));
        assertTrue(activity.directorViewModel.getLayerStateValue().get(0).getRect().getWidth() < moved.getRect().getWidth());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void touchesThroughTheWindowReachThePreviewAndTheTemplateBar() throws Exception {
        // Native graphics and a 411x891 dp portrait window give the views real positions, which
        // this test needs because its touches enter through the decor view rather than straight
        // into the preview.
        Main5Activity activity = open(1);
        activity.findViewById(R.id.btnAddLayer).performClick();
        // Item 1 starts an activity for a result; receiving RESULT_OK with a png URI adds the
        // image layer.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picked, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        saveTemplate(activity, "t1");
        android.widget.LinearLayout bar = activity.findViewById(R.id.divTemplates);
        // The template list loads off the main thread, so the templates button is clicked on each
        // poll until the bar shows one row.
        AndroidPlatformSurfaceTest.waitFor("template listed", () -> {
            activity.findViewById(R.id.btnTemplates).performClick();
            return bar.getChildCount() == 1;
        });
        idle();
        // The image layer fills the preview: a drag from the preview's centre, through the window, moves it 72 px right.
        View window = activity.getWindow().getDecorView();
        View preview = Main5Activity.getPreviewTextureView(activity);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // x and y are the preview's centre in window coordinates.
        float x = at[0] + preview.getWidth() / 2f;
        float y = at[1] + preview.getHeight() / 2f;
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 72, y));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 72, y));
        assertEquals(0.1f, activity.directorViewModel.getLayerStateValue().get(0).getRect().getX(), 0.001f);
        // With the layer present, a tap on the template's row loads the template: the layer back at its saved place.
        idle();
        // The array at is reused for the first template row's position, and a point 5 px inside
        // its corner lies on the row.
        bar.getChildAt(0).getLocationInWindow(at);
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5));
        window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5));
        AndroidPlatformSurfaceTest.waitFor("template loaded", () -> {
            List<CompositingLayer> layers = activity.directorViewModel.getLayerStateValue();
            // The exact comparison with 0f holds because the template was saved with the layer at
            // x 0, before the drag, and loading restores that value.
            return layers.size() == 1 && layers.get(0).getRect().getX() == 0f;
        });
        assertEquals(List.of(VideoSource.Image.class), sourceKinds(activity));
    }

    /** The save-template button's dialog, given a name and confirmed. */
    static void saveTemplate(Main5Activity activity, String name) {
        // The dialog's view is its EditText; the positive button saves under the typed name, and
        // idle runs the work it posts.
        activity.findViewById(R.id.btnSaveTemplate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void templateSavedAndLoaded() throws Exception {
        Main5Activity activity = open(1);
        Main5Activity.invokeAddCameraLayer(activity);
        saveTemplate(activity, "t1");
        // Clearing the layers after saving shows that the load below restores them from storage.
        // The save completes off the main thread, so the cache is refreshed on each poll until the
        // name appears.
        activity.directorViewModel.clearLayers();
        AndroidPlatformSurfaceTest.waitFor("template saved", () -> {
            activity.directorViewModel.refreshTemplateCache();
            return activity.directorViewModel.getTemplateNames().contains("t1");
        });
        activity.findViewById(R.id.btnTemplates).performClick();
        android.widget.LinearLayout bar = activity.findViewById(R.id.divTemplates);
        assertEquals(1, bar.getChildCount());
        // Clicking the row loads the template, and the camera layer must come back as the only
        // layer.
        bar.getChildAt(0).performClick();
        AndroidPlatformSurfaceTest.waitFor("template loaded", () -> !activity.directorViewModel.getLayerStateValue().isEmpty());
        assertEquals(List.of(VideoSource.Camera.class), sourceKinds(activity));
    }

    @Test
    public void recordingStartsStopsAndFileIsListed() throws Exception {
        Main5Activity activity = open(0);
        // fab2 opens the record drawer as a dialog, from which recording starts; the second click
        // on fab2 below, while recording, stops it.
        activity.findViewById(R.id.fab2).performClick();
        idle();
        Dialog drawer = ShadowDialog.getLatestDialog();
        drawer.findViewById(R.id.btnStartRecord).performClick();
        idle();
        AndroidPlatformSurfaceTest.waitFor("recording", () -> activity.directorViewModel.isRecording().getValue());
        // The foreground service runs while recording.
        assertEquals(com.pridevia.app.service.LiveForegroundService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.fab2).performClick();
        AndroidPlatformSurfaceTest.waitFor("recording stopped", () -> !activity.directorViewModel.isRecording().getValue());
        // The recording is written under the app's external files directory, and the assertion
        // only requires that directory to hold at least one file.
        String[] files = activity.getExternalFilesDir(null).list();
        assertTrue(files != null && files.length > 0);
    }

    @Test
    public void preRecordSavesAClipAndASecondTriggerMeanwhileFails() throws Exception {
        Main5Activity activity = open(0);
        // Two quick clicks on fab2 while the pre-record buffer runs: one saves a clip, the other
        // fails in the meantime, and each outcome is matched by its exact toast text.
        startPreRecordFromDrawer(activity);
        activity.findViewById(R.id.fab2).performClick();
        activity.findViewById(R.id.fab2).performClick();
        AndroidPlatformSurfaceTest.waitFor("failure toast", () -> "回溯录制失败".equals(ShadowToast.getTextOfLatestToast()));
        AndroidPlatformSurfaceTest.waitFor("saved toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存: "));
        // Stopping the buffer and waiting lets the test end with nothing buffering when
        // destroyDirectors runs.
        activity.directorViewModel.stopPreRecordBuffer();
        AndroidPlatformSurfaceTest.waitFor("buffer stopped", () -> !activity.directorViewModel.isPreRecordBuffering());
    }

    @Test
    public void liveButtonShowsConnectingThenLiveOnLocalServerRunsTheServiceAfterAReconnectAndShowsErrorOnRefusedUrl() throws Exception {
        app.rtmp.RtmpServer server = startLocalServer();
        try {
            Main5Activity activity = open(0);
            Button live = activity.findViewById(R.id.fab);
            ((EditText) activity.findViewById(R.id.editStreamUrl)).setText("rtmp://127.0.0.1:" + server.port + "/live/test");
            List<String> shown = new ArrayList<>();
            // Records each label that the live button shows and skips a repeat of the last one, so
            // the sequence of distinct states can be asserted.
            live.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence t, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence t, int a, int b, int c) { }
                @Override public void afterTextChanged(android.text.Editable e) {
                    if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(e.toString())) shown.add(e.toString());
                }
            });
            live.performClick();
            AndroidPlatformSurfaceTest.waitFor("live", () -> shown.contains("直播中"));
            // 连接中 is shown while the publish handshake runs; a handshake faster than one main-thread turn may skip it.
            assertTrue(shown.toString(), shown.equals(List.of("连接中", "直播中")) || shown.equals(List.of("直播中")));
            // The server drops the stream; the director retries and goes live on the server that is back, with its service.
            server.stop();
            AndroidPlatformSurfaceTest.waitFor("dropped", () -> !live.getText().toString().equals("直播中"));
            // Drains the service starts recorded so far, so the next getNextStartedService returns
            // only a start made after the reconnect.
            while (shadowOf(activity).getNextStartedService() != null) {
            }
            server.start();
            AndroidPlatformSurfaceTest.waitFor("live again", () -> live.getText().toString().equals("直播中"));
            assertEquals(com.pridevia.app.service.LiveForegroundService.class.getName(),
                    shadowOf(activity).getNextStartedService().getComponent().getClassName());
            live.performClick();
            // Waiting for streaming to stop before changing the URL makes the next click a fresh
            // start.
            AndroidPlatformSurfaceTest.waitFor("stream stopped", () -> !activity.directorViewModel.isStreaming());
            ((EditText) activity.findViewById(R.id.editStreamUrl)).setText("rtmp://127.0.0.1:1/live/test");
            live.performClick();
            AndroidPlatformSurfaceTest.waitFor("failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("推流失败: "));
            assertEquals("直播", live.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void overlayFromItsEditorShowsInThePicture() {
        Main5Activity activity = open(1);
        com.pridevia.app.overlaylayer.config.TextLayerConfig config = new com.pridevia.app.overlaylayer.config.TextLayerConfig();
        config.setValue("Hello");
        // Two results arrive under request code 1013 for the same config, the second one edited;
        // they must leave a single overlay layer showing the later value.
        activity.onActivityResult(1013, android.app.Activity.RESULT_OK, new Intent().putExtra("data", config));
        config.setValue("Edited");
        activity.onActivityResult(1013, android.app.Activity.RESULT_OK, new Intent().putExtra("data", config));
        idle();
        assertEquals(1, Main5Activity.getOverlayLayerManager(activity).layerConfigs.size());
        assertEquals("Edited", Main5Activity.getOverlayDisplayView(activity).getLayerConfigs().get(0).getValue());
    }

    @Test
    public void beautyAudioAndUsbPanelsApplySettings() throws Exception {
        Main5Activity activity = open(1);
        activity.findViewById(R.id.btnBeauty).performClick();
        Dialog beauty = ShadowDialog.getLatestDialog();
        ((SeekBar) beauty.findViewById(R.id.seekSmooth)).setProgress(40);
        ((CompoundButton) beauty.findViewById(R.id.swBeautyEnable)).setChecked(true);
        assertEquals(40, BeautyManager.INSTANCE.getConfig().getSmooth());
        assertTrue(BeautyManager.INSTANCE.getConfig().getEnabled());
        activity.findViewById(R.id.btnAudio).performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBgmVolume)).setProgress(30);
        assertEquals(30, Main5Activity.getBgmPlayer(activity).getVolume());
        // A UVC device attached without permission: its row in the USB dialog adds the layer, the grant opens it.
        AndroidPlatformSurfaceTest.attachUsbCamera(false);
        activity.findViewById(R.id.btnUsbCamera).performClick();
        ((android.widget.LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.divUsbDevices)).getChildAt(0).performClick();
        idle();
        assertEquals(List.of(VideoSource.UsbCamera.class), sourceKinds(activity));
        AndroidPlatformSurfaceTest.waitFor("permission request", () -> "请授权USB访问权限".equals(ShadowToast.getTextOfLatestToast()));
        // The device is attached again with permission, and the broadcast with
        // EXTRA_PERMISSION_GRANTED true must then lead to the connected toast.
        AndroidPlatformSurfaceTest.attachUsbCamera(true);
        activity.sendBroadcast(new Intent("com.pridevia.app.USB_PERMISSION._dev_bus_usb_001_002")
                .putExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, true));
        AndroidPlatformSurfaceTest.waitFor("USB camera connected", () -> "USB相机已连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void actionCameraPanelShowsStateAndAppliesWhiteBalance() throws Exception {
        Main5Activity activity = open(1);
        // The action camera object is read directly, so its white balance, preview and connection
        // state can be checked beside the panel.
        com.pridevia.app.platform.AndroidActionCamera camera = Main5Activity.actionCamera();
        activity.findViewById(R.id.btnActionCamera).performClick();
        idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        android.widget.TextView state = panel.findViewById(R.id.txtActionState);
        assertEquals("未连接", state.getText().toString());
        // The exposure slider does nothing before its values are loaded.
        SeekBar exposure = panel.findViewById(R.id.seekExposure);
        // A down and an up at 5,5 form a tap near the slider's left end.
        exposure.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        exposure.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        // No Wi-Fi gateway: the label shows the camera's error.
        panel.findViewById(R.id.btnActionConnect).performClick();
        AndroidPlatformSurfaceTest.waitFor("failure shown", () -> state.getText().toString().equals("连接失败: 未发现运动相机，请确保已连接相机WiFi"));
        idle();
        org.junit.Assert.assertFalse(exposure.isEnabled());
        // After pointWifiGatewayHere, the same Connect click must reach the connected state.
        AndroidPlatformSurfaceTest.pointWifiGatewayHere();
        panel.findViewById(R.id.btnActionConnect).performClick();
        AndroidPlatformSurfaceTest.waitFor("connected", () -> state.getText().toString().equals("已连接"));
        ((CompoundButton) panel.findViewById(R.id.rbWbCloudy)).setChecked(true);
        // Checking the cloudy radio button must set the camera's white balance to 2; the call
        // completes off the main thread, hence the poll.
        AndroidPlatformSurfaceTest.waitFor("white balance", () -> camera.getWhiteBalance() == 2);
        // Its layer previewing, Connect again leaves the camera's session and the layer's stream as they are.
        panel.findViewById(R.id.btnActionAddLayer).performClick();
        AndroidPlatformSurfaceTest.waitFor("layer previewing", () -> camera.getPreviewActive().getValue());
        // Blanking the label lets the wait below see the state written by this Connect and not the
        // earlier one.
        state.setText("");
        panel.findViewById(R.id.btnActionConnect).performClick();
        // The settings load after Connect shows the state again.
        AndroidPlatformSurfaceTest.waitFor("settings loaded", () -> state.getText().toString().equals("已连接"));
        // The preview's streamParam, read by reflection, is still set, which shows that Connect
        // left the layer's stream in place.
        assertNotNull(org.robolectric.util.ReflectionHelpers.getField(org.robolectric.util.ReflectionHelpers.getField(camera, "preview"), "streamParam"));
        panel.findViewById(R.id.btnActionDisconnect).performClick();
        AndroidPlatformSurfaceTest.waitFor("disconnected", () -> state.getText().toString().equals("未连接"));
        assertEquals(com.pridevia.app.platform.AndroidActionCamera.ConnectionState.DISCONNECTED, camera.getConnectionState().getValue());
    }

    @Test
    public void audioPanelVolumesAndPlayingMusicReachTheLiveStream() throws Exception {
        // The mic hears a steady 8000; the music track decodes to a steady 12000 for 1 s (Robolectric's media shadows,
        // the device's player and decoder, are given the track; the player's copy lasts 60 s of the looper's clock).
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes 8000 into each byte pair as a little-endian 16-bit sample, low byte
                // first; returning size reports the whole request as read.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i] = (byte) 8000;
                    buffer[i + 1] = (byte) (8000 >> 8);
                }
                return size;
            }
        });
        Uri music = Uri.fromFile(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "music.wav"));
        // 44100 frames of 2 channels at 2 bytes per sample take 44100 x 4 bytes, which is one
        // second of audio, and every sample is 12000 in little-endian order.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i] = (byte) 12000;
            pcm[i + 1] = (byte) (12000 >> 8);
        }
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(music.toString()),
                android.media.MediaFormat.createAudioFormat("audio/raw", 44100, 2), pcm);
        // The raw decoder copies its input to its output unchanged, so the decoded PCM equals the
        // track's bytes.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/raw",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // MediaInfo(60_000, 0) gives the shadow player a duration of 60,000 ms and no preparation
        // delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), music), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60_000, 0));
        app.rtmp.RtmpServer server = startLocalServer();
        try {
            Main5Activity activity = open(0);
            // The stream's audio level, taken after its mixer: the loudest heard, rounded to thousandths.
            java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
            java.util.concurrent.atomic.AtomicInteger loudest = new java.util.concurrent.atomic.AtomicInteger();
            // The callback runs once for each level report: loudest keeps the maximum in
            // thousandths, and calls counts the reports so the waits can measure how much of the
            // stream has passed.
            com.pridevia.app.bridge.PlatformBridge.getInstance().getAndroidStreaming().setAudioLevelCallback(level -> {
                loudest.accumulateAndGet(Math.round(level * 1000), Math::max);
                calls.incrementAndGet();
            });
            // A mic volume saved before: the panel's slider opens at it.
            com.pedro.rtplibrary.App.setConfig(activity, "audioVolume", "50");
            activity.findViewById(R.id.btnAudio).performClick();
            Dialog panel = ShadowDialog.getLatestDialog();
            SeekBar mic = panel.findViewById(R.id.seekAudioVolume);
            assertEquals(50, mic.getProgress());
            mic.setProgress(0);
            // setProgress does not call onStopTrackingTouch, so the test calls it to end the drag
            // and apply the mic volume of 0.
            shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
            ((SeekBar) panel.findViewById(R.id.seekBgmVolume)).setProgress(80);
            ((RadioGroup) panel.findViewById(R.id.rgBgmLoop)).check(R.id.rbBgmSingle);
            // The same file given twice yields two rows, both titled music.wav.
            Main5Activity.onSourceListReady(activity, List.of(music, music));
            idle();
            androidx.recyclerview.widget.RecyclerView rows = panel.findViewById(R.id.rvMusic);
            View row = rows.getChildAt(0);
            row.performClick();
            assertTrue(Main5Activity.getBgmPlayer(activity).isPlaying());
            // Connected reaches the director while the stream's start is held right after display.startStream returns.
            timber.log.Timber.Forest.plant(holdAfterStartStream);
            ((EditText) activity.findViewById(R.id.editStreamUrl)).setText("rtmp://127.0.0.1:" + server.port + "/live/test");
            Button live = activity.findViewById(R.id.fab);
            live.performClick();
            // startHeld counts down when the held log line is reached, which proves the start is
            // paused there while the label is checked.
            assertTrue(startHeld.await(30, java.util.concurrent.TimeUnit.SECONDS));
            AndroidPlatformSurfaceTest.waitFor("live shown", () -> "直播中".equals(live.getText().toString()));
            startReleased.countDown();
            // Waits for the music to reach the mix, then lets 2000 more reports pass, so loudest
            // reflects steady mixing rather than the first samples.
            AndroidPlatformSurfaceTest.waitFor("music in the stream", () -> loudest.get() >= 822);
            int mixed = calls.get();
            AndroidPlatformSurfaceTest.waitFor("more of the stream", () -> calls.get() > mixed + 2000);
            // 8000 x 0 (the mic volume) + 12000 x 0.8 (the music volume) = 9600: level 0.822.
            assertEquals(822, loudest.get());
            // Single loop: the track decoded to its end, the player starts it again, and so does the stream's music.
            AndroidPlatformSurfaceTest.waitFor("the track decoded to its end",
                    () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MusicPcmDecoder")));
            // The decoder thread is gone once the one-second track has been read to its end; the
            // next 2000 reports flush what it had already mixed before loudest is reset.
            int ended = calls.get();
            AndroidPlatformSurfaceTest.waitFor("the mix drained", () -> calls.get() > ended + 2000);
            loudest.set(0);
            // Advancing the looper's clock by 60 s passes the player's 60,000 ms duration, so the
            // single loop restarts the track, and with it the stream's music.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
            AndroidPlatformSurfaceTest.waitFor("music after the restart", () -> loudest.get() >= 822);
            // The playing row removed: the next row is not marked playing, and the music leaves the mix: the mic
            // alone, at its volume 0.
            rows.getChildAt(0).findViewById(R.id.music_item_remove).performClick();
            idle();
            assertEquals(List.of("music.wav"), rowTitles(rows));
            // After 100 reports the removed music has left the mix. loudest is then reset, and
            // 2000 more reports must all be silent because the mic is at 0.
            int removed = calls.get();
            AndroidPlatformSurfaceTest.waitFor("the mix drained", () -> calls.get() > removed + 100);
            loudest.set(0);
            int quiet = calls.get();
            AndroidPlatformSurfaceTest.waitFor("more of the stream", () -> calls.get() > quiet + 2000);
            assertEquals(0, loudest.get());
            // ▶ marks a row only while it plays: not after a pause, nor for files picked meanwhile, nor in the panel
            // opened again.
            rows.getChildAt(0).performClick();
            assertTrue(Main5Activity.getBgmPlayer(activity).isPlaying());
            // A second click pauses the playing row. The file picked in the meantime adds a row,
            // and neither title may carry the playing mark.
            rows.getChildAt(0).performClick();
            Main5Activity.onSourceListReady(activity, List.of(music));
            idle();
            assertEquals(List.of("music.wav", "music.wav"), rowTitles(rows));
            // Dismissing and reopening the panel builds a new list, which must show the same two
            // unmarked titles.
            panel.dismiss();
            activity.findViewById(R.id.btnAudio).performClick();
            idle();
            assertEquals(List.of("music.wav", "music.wav"), rowTitles(ShadowDialog.getLatestDialog().findViewById(R.id.rvMusic)));
        } finally {
            // Releasing the latch in finally keeps a held start thread from waiting out its 30 s.
            // Uprooting the tree lets later tests log normally, and the server is stopped.
            startReleased.countDown();
            timber.log.Timber.Forest.uproot(holdAfterStartStream);
            server.stop();
        }
    }

    /**
     * Reads the title of each attached row in order; a RecyclerView holds only its laid-out rows
     * as children, so only those are read.
     */
    static List<String> rowTitles(androidx.recyclerview.widget.RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.music_item_title)).getText().toString());
        }
        return titles;
    }

    /**
     * These are instance fields, and JUnit creates a new test object for each test, so each test
     * gets fresh latches.
     */
    final java.util.concurrent.CountDownLatch startHeld = new java.util.concurrent.CountDownLatch(1);
    final java.util.concurrent.CountDownLatch startReleased = new java.util.concurrent.CountDownLatch(1);
    /** Holds the stream's start where AndroidStreaming hands display.startStream's surface on to the picture (it logs that). */
    final timber.log.Timber.Tree holdAfterStartStream = new timber.log.Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // Only the attachOutputSink message is held, and every other log passes through. The
            // wait is capped at 30 s, and an interrupt is restored on the thread rather than lost.
            if (!message.startsWith("attachOutputSink: ")) return;
            startHeld.countDown();
            try {
                startReleased.await(30, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    };

    @Test
    public void templateDeletedFromTheBarByALongPress() throws Exception {
        Main5Activity activity = open(1);
        Main5Activity.invokeAddCameraLayer(activity);
        saveTemplate(activity, "t1");
        android.widget.LinearLayout bar = activity.findViewById(R.id.divTemplates);
        AndroidPlatformSurfaceTest.waitFor("template listed", () -> {
            activity.findViewById(R.id.btnTemplates).performClick();
            return bar.getChildCount() == 1;
        });
        View row = bar.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // The up comes 1000 ms after the down at 10,10, so the row takes the gesture as a long
        // press and shows the delete confirmation.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The row disappears at once; the deletion from storage is checked by reloading the bar
        // until it stays empty.
        assertEquals(0, bar.getChildCount());
        AndroidPlatformSurfaceTest.waitFor("template deleted from storage", () -> {
            activity.findViewById(R.id.btnTemplates).performClick();
            return bar.getChildCount() == 0;
        });
    }

    @Test
    public void slotSelectionMovesTheHighlightAndRotationReachesTheComposite() throws Exception {
        Main5Activity activity = open(1);
        Main5Activity.invokeAddCameraLayer(activity);
        Main5Activity.onSourceListUpdated(activity, Collections.singletonList(Uri.parse("file:///sdcard/a.png")));
        idle();
        android.widget.LinearLayout slots = activity.findViewById(R.id.divSlots);
        // Clicking the second slot's name selects it: the selected slot's name turns 0xFFFFD700
        // and the other stays white.
        slots.getChildAt(1).findViewById(R.id.slotName).performClick();
        idle();
        assertEquals(0xFFFFFFFF, ((android.widget.TextView) slots.getChildAt(0).findViewById(R.id.slotName)).getCurrentTextColor());
        assertEquals(0xFFFFD700, ((android.widget.TextView) slots.getChildAt(1).findViewById(R.id.slotName)).getCurrentTextColor());

        com.pridevia.app.platform.AndroidPlatformSurface surface = activity.directorViewModel.getPlatformSurface();
        String camera = activity.directorViewModel.getLayerStateValue().get(0).getHandle();
        // Rotation can reach the surface only once the camera layer exists there, so the test
        // waits for its layer info.
        AndroidPlatformSurfaceTest.waitFor("camera layer set up", () -> surface.getLayerInfo(camera) != null);
        // One rotate click on slot 0, which holds the camera layer added first, must give R90 in
        // the surface's private handleToRotation map, read by reflection.
        slots.getChildAt(0).findViewById(R.id.slotRotate).performClick();
        java.util.Map<String, Object> rotations = org.robolectric.util.ReflectionHelpers.getField(surface, "handleToRotation");
        assertEquals(com.pridevia.core.domain.entity.Rotation.R90, rotations.get(camera));
    }

    /** The device's camera: the session configuration CameraX opens on it is kept. */
    @org.robolectric.annotation.Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class SessionKeepingCamera extends org.robolectric.shadows.ShadowCameraDeviceImpl {
        /**
         * volatile, because CameraX calls createCaptureSession on its own thread while the test
         * thread polls for the session.
         */
        static volatile android.hardware.camera2.params.SessionConfiguration session;

        @org.robolectric.annotation.Implementation
        @Override
        protected void createCaptureSession(android.hardware.camera2.params.SessionConfiguration config)
                throws android.hardware.camera2.CameraAccessException {
            session = config;
            // Calling super keeps Robolectric's own session behaviour after the configuration has
            // been recorded.
            super.createCaptureSession(config);
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port-xxhdpi", shadows = SessionKeepingCamera.class)
    public void phoneCameraLayerConnectsWithThePreviewOnItsTexture() throws Exception {
        // CameraX keeps the cameras and the screen size it found for the whole process: an earlier test's director
        // found no camera on Robolectric's default 320x470 screen.
        androidx.camera.lifecycle.ProcessCameraProvider.shutdown().get();
        // Also releases CameraX's DisplayInfoManager instance through reflection, so the next
        // lookup reads this test's xxhdpi screen.
        org.robolectric.util.ReflectionHelpers.callStaticMethod(androidx.camera.camera2.internal.DisplayInfoManager.class, "releaseInstance");
        // One back camera, as a phone reports it.
        android.hardware.camera2.CameraCharacteristics back = org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        org.robolectric.shadows.ShadowCameraCharacteristics traits = shadowOf(back);
        // The camera is set up back-facing, at the FULL hardware level, with its sensor at 90
        // degrees and three output sizes (1920x1080, 1280x720 and 640x480), from which CameraX can
        // pick a stream size.
        traits.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK);
        traits.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        traits.set(android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION, 90);
        traits.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, org.robolectric.shadows.StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(new android.util.Size(1920, 1080)).addOutputSize(new android.util.Size(1280, 720))
                .addOutputSize(new android.util.Size(640, 480)).build());
        shadowOf((android.hardware.camera2.CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", back);
        // CAMERA is granted before the director opens, so the camera layer can connect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Main5Activity activity = open(1);
        activity.findViewById(R.id.btnAddLayer).performClick();
        // Menu item 3 adds the phone camera layer.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle();
        assertEquals(List.of(VideoSource.Camera.class), sourceKinds(activity));
        com.pridevia.app.platform.AndroidPlatformSurface surface = activity.directorViewModel.getPlatformSurface();
        String handle = activity.directorViewModel.getLayerStateValue().get(0).getHandle();
        kotlinx.coroutines.flow.StateFlow<ConnectionStatus> status = surface.getCameraConnectionStatus();
        // Waiting for either CONNECTED or ERROR keeps a failed open from timing out, and the
        // assert that follows then names the outcome.
        AndroidPlatformSurfaceTest.waitFor("camera opened or failed",
                () -> status.getValue() == ConnectionStatus.CONNECTED || status.getValue() == ConnectionStatus.ERROR);
        assertEquals(ConnectionStatus.CONNECTED, status.getValue());
        AndroidPlatformSurfaceTest.waitFor("camera session", () -> SessionKeepingCamera.session != null);
        android.view.Surface output = SessionKeepingCamera.session.getOutputConfigurations().get(0).getSurface();
        // The session's first output surface must wrap the layer's SurfaceTexture, so that the
        // camera frames land on that layer.
        assertEquals(surface.getLayerInfo(handle).getSurfaceTexture(), shadowOf(output).getSurfaceTexture());
    }

    @Test
    public void phoneCastSourceShowsTheServerAddressAsQrCode() throws Exception {
        Main5Activity activity = open(1);
        activity.findViewById(R.id.btnAddLayer).performClick();
        // Menu item 5 opens the phone-cast dialog: its message is the server URL and its view is
        // an ImageView holding the QR bitmap.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String url = new com.pridevia.app.platform.RemoteSourceServer(activity).getServerUrl(activity);
        assertEquals(url, shadowOf(dialog).getMessage().toString());
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) shadowOf(dialog).getView()).getDrawable()).getBitmap();
        // The bitmap's pixels are handed to zxing as luminance, and the decoded text must equal
        // the URL.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        com.google.zxing.BinaryBitmap image = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
                new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(url, new com.google.zxing.qrcode.QRCodeReader().decode(image).getText());
    }

    // A 320x240 baseline H.264 stream's FLV sequence header (SPS and PPS) and a key frame.
    static final byte[] AVC_HEADER = {0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x0c, (byte) 0xff, (byte) 0xe1, 0, 24, 0x67, 0x42,
            (byte) 0xc0, 0x0c, (byte) 0xd9, 0x01, 0x41, (byte) 0xfb, 0x01, 0x10, 0, 0, 3, 0, 0x10, 0, 0, 3, 0x01, (byte) 0xe0,
            (byte) 0xf1, 0x42, (byte) 0xa4, (byte) 0x80, 1, 0, 5, 0x68, (byte) 0xcb, (byte) 0x83, (byte) 0xcb, 0x20};
    static final byte[] AVC_FRAME = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte) 0x88};

    @Test
    public void networkStreamLayerPlaysFromTheLocalRtmpServer() throws Exception {
        // Robolectric lists no decoders: a pass-through H.264 decoder stands in for the device's.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("avc.decoder",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        android.media.MediaCodecInfo.CodecProfileLevel baseline = new android.media.MediaCodecInfo.CodecProfileLevel();
        baseline.profile = android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = android.media.MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Registers a decoder named avc.decoder for video/avc with a baseline profile at level 3.1
        // and color format 21, so that the player can find a decoder for the stream.
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("avc.decoder").setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 1280, 720)).setColorFormats(new int[]{21})
                        .setProfileLevels(new android.media.MediaCodecInfo.CodecProfileLevel[]{baseline}).build()).build());
        app.rtmp.RtmpServer server = new app.rtmp.RtmpServer();
        server.start();
        // A listener proxy that returns null from every method is all the publisher is given, so
        // its events go unused.
        app.rtmp.stream.StreamTargetImpl publisher = new app.rtmp.stream.StreamTargetImpl((app.rtmp.RtmpListener) java.lang.reflect.Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[]{app.rtmp.RtmpListener.class}, (proxy, method, args) -> null));
        try {
            String url = "rtmp://127.0.0.1:" + server.port + "/live/x";
            // The test requires the publisher to accept the URL before any data is written.
            assertTrue(publisher.hasFeature(url));
            // Video only: the player must not wait for audio.
            publisher.writeData(AVC_HEADER.length, 0, AVC_HEADER);
            Main5Activity activity = open(0);
            activity.findViewById(R.id.btnAddLayer).performClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
            AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("rtmp://", ((EditText) shadowOf(urlDialog).getView()).getHint().toString());
            ((EditText) shadowOf(urlDialog).getView()).setText(url);
            urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            String handle = activity.directorViewModel.getLayerStateValue().get(0).getHandle();
            int[] timestamp = {0};
            // Video goes on until the player reports the stream's 4:3 size to the layer.
            AndroidPlatformSurfaceTest.waitFor("the stream's size on the layer", () -> {
                // Each poll writes one more key frame, 40 ms after the last, so the player keeps
                // receiving video until it reports the size.
                timestamp[0] += 40;
                publisher.writeData(AVC_FRAME.length, timestamp[0], AVC_FRAME);
                Float aspect = activity.directorViewModel.getPlatformSurface().getSourceAspectRatio(handle);
                // 320x240 is 4:3, and a tolerance of 0.01 absorbs float rounding in the ratio.
                return aspect != null && Math.abs(aspect - 4f / 3f) < 0.01f;
            });
        } finally {
            publisher.close();
            server.stop();
        }
    }

    @Test
    public void serviceStopsWhenTheStreamFails() throws Exception {
        Main5Activity activity = open(0);
        // Drains the stopped-service records left from opening, so the wait below sees only a stop
        // that follows the failing start.
        while (shadowOf(activity).getNextStoppedService() != null) {
        }
        ((EditText) activity.findViewById(R.id.editStreamUrl)).setText("rtmp://127.0.0.1:1/live/test");
        activity.findViewById(R.id.fab).performClick();
        // The service starts as soon as live is clicked, before the connection to port 1 fails.
        assertEquals(com.pridevia.app.service.LiveForegroundService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        AndroidPlatformSurfaceTest.waitFor("service stopped", () -> shadowOf(activity).getNextStoppedService() != null);
    }

    static void startPreRecordFromDrawer(Main5Activity activity) throws InterruptedException {
        activity.findViewById(R.id.fab2).performClick();
        idle();
        Dialog drawer = ShadowDialog.getLatestDialog();
        ((RadioGroup) drawer.findViewById(R.id.rgRecordMode)).check(R.id.rbRecordPre);
        drawer.findViewById(R.id.btnStartRecord).performClick();
        idle();
        AndroidPlatformSurfaceTest.waitFor("buffering", activity.directorViewModel::isPreRecordBuffering);
    }

    @Test
    public void preRecordBufferStopsWhenTheDrawerLeavesPreRecord() throws Exception {
        Main5Activity activity = open(0);
        startPreRecordFromDrawer(activity);
        Button record = activity.findViewById(R.id.fab2);
        // A long click on fab2 reopens the drawer while the buffer runs, and switching it back to
        // normal mode must stop the buffer and reset the label.
        record.performLongClick();
        Dialog drawer = ShadowDialog.getLatestDialog();
        assertTrue(drawer.isShowing());
        ((RadioGroup) drawer.findViewById(R.id.rgRecordMode)).check(R.id.rbRecordNormal);
        AndroidPlatformSurfaceTest.waitFor("buffer stopped", () -> !activity.directorViewModel.isPreRecordBuffering());
        assertEquals("录制", record.getText().toString());
    }

    @Test
    public void preRecordBufferStopsWhenTheDirectorCloses() throws Exception {
        Main5Activity activity = open(0);
        startPreRecordFromDrawer(activity);
        // finish alone leaves the activity undestroyed, so the staging directory still holds
        // segments until the controller destroys it.
        activity.finish();
        java.io.File staging = new java.io.File(activity.getCacheDir(), "prerecord_tmp");
        assertTrue(staging.list().length > 0);
        // Removing the controller from opened before destroying it keeps destroyDirectors from
        // tearing the activity down a second time.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        org.junit.Assert.assertFalse(activity.directorViewModel.isPreRecordBuffering());
        // the buffer's segments are gone: its stop ran to the end, with the engine still there
        assertEquals(0, staging.list().length);
    }
}
