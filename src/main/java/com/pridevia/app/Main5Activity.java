/*
 * Runs the director screen, where the user composes layers into a live preview and streams,
 * records, and manages templates, overlays, music and cameras. onCreate reads the orientation,
 * gets the DirectorViewModel, and wires up the views and result launchers. The small listener
 * classes call back into the static methods here, passing an index or the item they hold. A
 * settings dialog and settingsLayer are set together when the dialog opens and cleared together on
 * dismiss, and every edit replaces settingsLayer with the updated layer. Network, decoding and
 * camera work runs on new threads and returns results through runOnUiThread or View.post.
 */
package com.pridevia.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevia.app.beauty.BeautyConfig;
import com.pridevia.app.beauty.BeautyManager;
import com.pridevia.app.bridge.PlatformBridge;
import com.pridevia.app.overlaylayer.adapter.LayerChooseDialog;
import com.pridevia.app.overlaylayer.adapter.MainLayerAdapter;
import com.pridevia.app.overlaylayer.config.LayerConfig;
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup;
import com.pridevia.app.platform.AndroidActionCamera;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.platform.AndroidStreaming;
import com.pridevia.app.platform.AndroidUsbCamera;
import com.pridevia.app.platform.AudioLevelMonitor;
import com.pridevia.app.platform.BackgroundMusicPlayer;
import com.pridevia.app.platform.MusicListAdapter;
import com.pridevia.app.platform.MusicPcmDecoder;
import com.pridevia.app.platform.VolumeIndicatorView;
import com.pridevia.app.service.LiveForegroundService;
import com.pridevia.app.ui.director.DirectorViewModel;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerTemplate;
import com.pridevia.core.domain.entity.LoopMode;
import com.pridevia.core.domain.entity.Resolution;
import com.pridevia.core.domain.entity.StreamConfig;
import com.pridevia.core.domain.entity.StreamProtocol;
import com.pridevia.core.domain.entity.VideoSource;

import android.view.TextureView;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.overlay.LayerListTypeToken;
import app.overlay.LayerSwipeCallback;
import app.overlay.OverlayActionListener;
import app.overlay.OverlayLayerBridge;
import app.overlay.OverlayLayerManager;
import app.overlay.TimerLambda;
import app.compat.delegate.DispatchRunnable;
import app.director.action.TriggerPreRecordKt;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.JvmClassMappingKt;
import live.yidaobo.app.R;

/**
 * The director screen: live composition preview, layers, templates, overlays, streaming and recording.
 * Started with the int extra "orient": 1 = portrait, 0 = landscape.
 */
public class Main5Activity extends GeneratedComponentActivity {
    /** Stream quality presets: width, height (landscape), fps, video bitrate in kbps. */
    static final int[][] QUALITY_PRESETS = {{854, 480, 25, 1000}, {1280, 720, 25, 2000}, {1920, 1080, 30, 4000}};
    /**
     * Names in the same order as QUALITY_PRESETS; qualityIndex picks from both.
     */
    static final String[] QUALITY_NAMES = {"480p", "720p", "1080p"};
    /**
     * Recording bitrates in bits per second, in the order of the record drawer's low, mid and high
     * radio buttons; recordBitrateIndex picks one.
     */
    static final int[] RECORD_BITRATES = {4_000_000, 8_000_000, 16_000_000};
    /** Exposure steps of the action camera, raw EV in tenths of a stop. */
    static final Integer[] EV_STEPS = {0, -3, 3, -7, 7, -10, 10, -13, 13, -17, 17, -20, 20};

    public DirectorViewModel directorViewModel;
    public GestureHolder viewTouch;
    /**
     * 1 for portrait, 0 for landscape; onCreate replaces it with the intent extra.
     */
    int orient = 1;
    OverlayLayerManager overlayLayerManager;
    DiaplayLayerViewGroup overlayDisplayView;
    OverlayLayerBridge overlayLayerBridge;
    TextureView previewTextureView;
    Dialog videoSettingsDialog;
    Dialog imageSettingsDialog;
    Dialog actionCameraDialog;
    Dialog usbCameraDialog;
    Dialog recordDrawer;
    /**
     * The layer whose video or image settings dialog is open, else null. Picker results append to
     * it when its source type matches. replaceLayerSource swaps in each updated copy, so the next
     * edit builds on the last one.
     */
    CompositingLayer settingsLayer;
    BackgroundMusicPlayer bgmPlayer;
    /**
     * Non-null only while background music is being mixed into a live stream; applyStreamAudio
     * creates and stops it.
     */
    MusicPcmDecoder bgmDecoder;
    MusicListAdapter musicListAdapter;
    AudioLevelMonitor audioLevelMonitor;
    /**
     * Exposure values sorted ascending once they are loaded from the camera; the exposure slider's
     * position indexes this list. It is empty until then, and the -/+ buttons do nothing while it
     * is.
     */
    List<Integer> evRawValues = new ArrayList<>();
    /**
     * True only during setProgress calls made by code. Slider listeners can read it through
     * isExposureSeekUpdating and isZoomSeekUpdating to tell these calls apart from user drags.
     */
    boolean exposureSeekUpdating;
    boolean zoomSeekUpdating;
    /**
     * Default is preset 1, the 720p entry.
     */
    int qualityIndex = 1;
    /**
     * Default is index 1, which is 8,000,000 bps.
     */
    int recordBitrateIndex = 1;
    boolean preRecordMode;
    /**
     * Written by the speed-test thread and read on the UI thread after runOnUiThread hands it
     * over.
     */
    String speedTestResult = "";
    ActivityResultLauncher<String> imagePicker;
    ActivityResultLauncher<String> videoPicker;
    ActivityResultLauncher<String> musicPicker;
    ActivityResultLauncher<Intent> templateEditorLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means portrait (1).
        orient = getIntent().getIntExtra("orient", 1);
        setRequestedOrientation(orient == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main5);
        // Resolves the view model through ViewModelLazy with this activity's store and default
        // factory, so the view model survives configuration changes.
        directorViewModel = (DirectorViewModel) new ViewModelLazy(JvmClassMappingKt.getKotlinClass(DirectorViewModel.class),
                this::getViewModelStore, this::getDefaultViewModelProviderFactory, new TimerLambda(null, 3, this)).getValue();
        previewTextureView = findViewById(R.id.previewTextureView);
        previewTextureView.setSurfaceTextureListener(new MainSurfaceTextureListener(this));
        previewTextureView.setOnDragListener(this::onTemplateDrop);
        previewTextureView.post(new Main5ActivityTask(this, 8));

        // registerForActivityResult must be called before the activity reaches STARTED, so all
        // four launchers are set up here in onCreate.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new ActivityResultHandler(this, 0));
        videoPicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new ActivityResultHandler(this, 1));
        musicPicker = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), new ActivityResultHandler(this, 2));
        templateEditorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 3));

        initOverlays();
        BeautyManager.INSTANCE.init(this);
        // The beauty settings loaded here are saved again in onDestroy and when the beauty panel
        // closes.
        BeautyManager.INSTANCE.load();
        bgmPlayer = new BackgroundMusicPlayer(this);
        bgmPlayer.setOnPlayStateChanged(new MainActivityFunction(this, 0));
        // The item is handed to the UI thread with runOnUiThread before any view work;
        // Unit.INSTANCE is the Kotlin callback's return value.
        bgmPlayer.setOnTrackChanged((index, item) -> {
            runOnUiThread(new DispatchRunnable(this, 18, item));
            return Unit.INSTANCE;
        });
        musicListAdapter = new MusicListAdapter(new MainActivityFunction(this, 2), new MainActivityFunction(this, 1));
        audioLevelMonitor = new AudioLevelMonitor();
        // Each stream state change re-runs applyStreamAudio. It checks again whether a stream with
        // an audio mixer exists, then starts or stops music mixing to match.
        directorViewModel.getStreamStateLiveData().observe(this, state -> applyStreamAudio(this));
        directorViewModel.getPlatformSurface().getUsbCamera().setActivity(this);

        findViewById(R.id.fab).setOnClickListener(v -> liveButtonClicked());
        findViewById(R.id.fab2).setOnClickListener(v -> v.post(new Main5ActivityTask(this, 9)));
        // Because of &&, the long press opens the drawer only while the pre-record buffer runs.
        // Otherwise it returns false and the press is not consumed.
        findViewById(R.id.fab2).setOnLongClickListener(v -> directorViewModel.isPreRecordBuffering() && showRecordDrawer(this));
        findViewById(R.id.btnHide).setOnClickListener(v -> {
            // false hides the system bars; then the side and bottom button rows and the remaining
            // controls are hidden too.
            hideBottomUIMenu(false);
            findViewById(R.id.divLeftButtons).setVisibility(View.GONE);
            findViewById(R.id.divBottomBtn).setVisibility(View.GONE);
            setVisibility(View.GONE);
        });
        findViewById(R.id.btnQuality).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setSingleChoiceItems(QUALITY_NAMES, qualityIndex, new ChoiceClickListener(0, this)).show());
        findViewById(R.id.btnSpeedTest).setOnClickListener(v -> startSpeedTest());
        findViewById(R.id.btnAddLayer).setOnClickListener(v -> showAddLayerDialog());
        findViewById(R.id.btnOverlay).setOnClickListener(v -> new LayerChooseDialog(this, orient == 0).show());
        findViewById(R.id.btnTemplates).setOnClickListener(new ActivityClickListener(this, 20));
        findViewById(R.id.btnSaveTemplate).setOnClickListener(v -> showSaveTemplateDialog());
        findViewById(R.id.btnTemplateEditor).setOnClickListener(v ->
                templateEditorLauncher.launch(new Intent(this, TemplateEditorActivity.class).putExtra("orient", orient)));
        findViewById(R.id.btnVideoList).setOnClickListener(v -> startActivity(new Intent(this, VideoListActivity.class)));
        findViewById(R.id.btnAudio).setOnClickListener(v -> showAudioPanel());
        findViewById(R.id.btnBeauty).setOnClickListener(v -> showBeautyPanel());
        findViewById(R.id.btnActionCamera).setOnClickListener(v -> v.post(new Main5ActivityTask(this, 1)));
        findViewById(R.id.btnUsbCamera).setOnClickListener(v -> showUsbCameraDialog());
        // Shows the default preset's text before the user picks one.
        invokeUpdateStreamQualityInfo(this, qualityIndex);
        // The slot row is rebuilt on every layer-list change and on every selection change; a
        // selection change reads the current list from the view model.
        directorViewModel.getLayerStateLiveData().observe(this, this::updateSlotUi);
        androidx.lifecycle.FlowLiveDataConversions.asLiveData(directorViewModel.getSelectedHandle())
                .observe(this, handle -> updateSlotUi(directorViewModel.getLayerStateValue()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Overlay editors (1010..1014 and the LayerType codes) return the edited config under "data".
        if (resultCode != RESULT_OK || data == null || !(data.getSerializableExtra("data") instanceof LayerConfig)) {
            return;
        }
        LayerConfig config = (LayerConfig) data.getSerializableExtra("data");
        List<LayerConfig> configs = overlayLayerManager.layerConfigs;
        // A config whose id is already listed replaces that entry in place, redraws its row and
        // the overlay views, and persists the list; only the first match is replaced. An id that
        // is not found becomes a new overlay.
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getId().equals(config.getId())) {
                configs.set(i, config);
                overlayLayerManager.adapter.notifyItemChanged(i);
                overlayLayerManager.refreshViews();
                overlayLayerManager.saveConfigs();
                return;
            }
        }
        overlayLayerManager.addLayer(config);
    }

    @Override
    protected void onStop() {
        // The ViewModel is cleared, and the engine with it, before onDestroy: a closing director stops
        // its streams, recording and pre-record buffer here, while the engine still runs.
        if (isFinishing()) {
            // isFinishing is false for configuration changes and plain backgrounding, so the
            // engine keeps running in those cases.
            directorViewModel.shutdownForDestroy();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The bridge is released once and the field is nulled, so getOverlayLayerBridge returns
        // null afterwards.
        if (overlayLayerBridge != null) {
            overlayLayerBridge.release();
            overlayLayerBridge = null;
        }
        audioLevelMonitor.stop();
        bgmPlayer.release();
        BeautyManager.INSTANCE.save();
        // The foreground service is stopped here whatever the stream and recording state.
        stopService(new Intent(this, LiveForegroundService.class));
        super.onDestroy();
    }

    /** Shows (true) or hides (false) the system bars. */
    public void hideBottomUIMenu(boolean show) {
        View decor = getWindow().getDecorView();
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing the hidden flags.
        decor.setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_VISIBLE
                : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Shows or hides the rest of the control set. */
    public void setVisibility(int visibility) {
        findViewById(R.id.fab).setVisibility(visibility);
        findViewById(R.id.fab2).setVisibility(visibility);
        findViewById(R.id.divTemplates).setVisibility(visibility);
    }

    // ── Overlays ───────────────────────────────────────────────────────────────

    void initOverlays() {
        overlayLayerManager = new OverlayLayerManager(this);
        overlayDisplayView = findViewById(R.id.overlayDisplayView);
        MainLayerAdapter adapter = new MainLayerAdapter();
        // Overlay configs persist as one JSON list under "layer_configs_json". With no saved JSON,
        // or JSON that parses to null, the list starts empty.
        String json = overlayLayerManager.getPrefsProvider().getValue().getString("layer_configs_json", null);
        if (json != null) {
            Type type = new LayerListTypeToken().getType();
            List<LayerConfig> saved = overlayLayerManager.getGson().fromJson(json, type);
            if (saved != null) overlayLayerManager.layerConfigs.addAll(saved);
        }
        adapter.setDatas(overlayLayerManager.layerConfigs);
        adapter.setOnActionClickListener(new OverlayActionListener(overlayLayerManager));
        adapter.setLandSpace(orient == 0);
        overlayLayerManager.adapter = adapter;
        overlayLayerManager.setViewGroup(overlayDisplayView);
        // Landscape is orient 0 here, as it is for the adapter and LayerChooseDialog.
        overlayLayerManager.landscape = orient == 0;
        RecyclerView rv = findViewById(R.id.rvOverlayLayers);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        new ItemTouchHelper(new LayerSwipeCallback(overlayLayerManager)).attachToRecyclerView(rv);
        overlayLayerManager.refreshViews();
    }

    public static OverlayLayerManager getOverlayLayerManager(Main5Activity activity) {
        return activity.overlayLayerManager;
    }

    public static DiaplayLayerViewGroup getOverlayDisplayView(Main5Activity activity) {
        return activity.overlayDisplayView;
    }

    public static OverlayLayerBridge getOverlayLayerBridge(Main5Activity activity) {
        return activity.overlayLayerBridge;
    }

    public static void setOverlayLayerBridge(Main5Activity activity, OverlayLayerBridge bridge) {
        activity.overlayLayerBridge = bridge;
    }

    public static View getPreviewTextureView(Main5Activity activity) {
        return activity.previewTextureView;
    }

    // ── Live streaming ─────────────────────────────────────────────────────────

    void liveButtonClicked() {
        // The live button toggles: a running stream is stopped, otherwise a new one starts from
        // the URL field.
        if (directorViewModel.isStreaming()) {
            directorViewModel.stopStream("main");
            // The foreground service is kept while a recording still runs; recordButtonClicked
            // does the same for the stream.
            if (!directorViewModel.isRecording().getValue()) stopService(new Intent(this, LiveForegroundService.class));
            return;
        }
        String url = ((EditText) findViewById(R.id.editStreamUrl)).getText().toString().trim();
        // An empty URL only shows a prompt toast and starts nothing.
        if (url.isEmpty()) {
            Toast.makeText(this, "请输入推流地址", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] p = QUALITY_PRESETS[qualityIndex];
        // Presets are landscape, so portrait swaps width and height: the 720p preset gives
        // 720×1280.
        int w = orient == 1 ? p[1] : p[0];
        int h = orient == 1 ? p[0] : p[1];
        StreamProtocol protocol = url.startsWith("rtsp") ? StreamProtocol.RTSP : url.startsWith("srt") ? StreamProtocol.SRT : StreamProtocol.RTMP;
        // Frame rate and video kbps come from the preset, for example 25 fps and 2000 kbps for
        // 720p.
        directorViewModel.startStream("main", new StreamConfig(url, protocol, w, h, p[2], p[3], 2, 0, 128, 44100, true));
        startLiveService();
    }

    void startLiveService() {
        Intent intent = new Intent(this, LiveForegroundService.class);
        // From API 26, a service that must run in the foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent); else startService(intent);
    }

    /**
     * Maps a kbps value back to its preset, so 2000 gives 1; a value that no preset has returns
     * the current index.
     */
    public static int findQualityIndexOf(Main5Activity activity, int bitrateKbps) {
        for (int i = 0; i < QUALITY_PRESETS.length; i++) {
            if (QUALITY_PRESETS[i][3] == bitrateKbps) return i;
        }
        return activity.qualityIndex;
    }

    public static void invokeUpdateStreamQualityInfo(Main5Activity activity, int index) {
        // Sets the index first so later stream starts use it; the label then reads, for example,
        // "720p 25fps 2000kbps".
        activity.qualityIndex = index;
        int[] p = QUALITY_PRESETS[index];
        ((TextView) activity.findViewById(R.id.txtStreamQuality)).setText(
                String.format(Locale.getDefault(), "%s %dfps %dkbps", QUALITY_NAMES[index], p[2], p[3]));
    }

    /** Quality preset chosen in the single-choice dialog. */
    public static void onInternalDialogClick(Main5Activity activity, DialogInterface dialog, int which) {
        invokeUpdateStreamQualityInfo(activity, which);
        dialog.dismiss();
    }

    /** Times a TCP connection to the stream server in the background. */
    void startSpeedTest() {
        Button button = findViewById(R.id.btnSpeedTest);
        TextView label = findViewById(R.id.txtSpeedTest);
        // Only connect time is measured: a TCP connect to the URL's host, with a 5 s timeout.
        Uri uri = Uri.parse(((EditText) findViewById(R.id.editStreamUrl)).getText().toString().trim());
        // The button stays disabled until onSpeedTestFinished, so a second test cannot be started
        // from it meanwhile.
        button.setEnabled(false);
        new Thread(() -> {
            long start = System.currentTimeMillis();
            try (Socket socket = new Socket()) {
                // Uri.getPort() is -1 when the URL has no port, so the port falls back to 1935,
                // RTMP's standard port. A missing host or any connect error ends in the failure
                // text.
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 1935), 5000);
                speedTestResult = (System.currentTimeMillis() - start) + "ms";
            } catch (Exception e) {
                speedTestResult = "测速失败";
            }
            // The result reaches the views on the UI thread.
            runOnUiThread(() -> onSpeedTestFinished(this, label, button));
        }).start();
    }

    public static void onSpeedTestFinished(Main5Activity activity, TextView label, Button button) {
        label.setText(activity.speedTestResult);
        button.setEnabled(true);
    }

    // ── Recording and pre-record ───────────────────────────────────────────────

    public static void recordButtonClicked(Main5Activity activity) {
        // The record button has three cases: a running recording stops; in pre-record mode with
        // the buffer running, the buffered clip is saved; otherwise the record drawer opens.
        if (activity.directorViewModel.isRecording().getValue()) {
            activity.directorViewModel.stopRecording();
            ((Button) activity.findViewById(R.id.fab2)).setText("录制");
            // The service stays running while the stream is live.
            if (!activity.directorViewModel.isStreaming()) activity.stopService(new Intent(activity, LiveForegroundService.class));
            return;
        }
        if (activity.preRecordMode && activity.directorViewModel.isPreRecordBuffering()) {
            // The pre-record action hands the clip path, or null when saving fails, to the main thread.
            BuildersKt.launch(ViewModelKt.getViewModelScope(activity.directorViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> TriggerPreRecordKt.triggerPreRecord(activity.directorViewModel,
                            path -> activity.runOnUiThread(new UsbDeviceItemListener(activity, path, 0)), continuation));
            return;
        }
        showRecordDrawer(activity);
    }

    /** The record drawer: mode, bitrate and start. While the pre-record buffer runs, a long press opens it. */
    static boolean showRecordDrawer(Main5Activity activity) {
        // Returns true so a long press that opened the drawer counts as handled.
        Dialog drawer = new Dialog(activity);
        drawer.setContentView(R.layout.dialog_record_drawer);
        RadioGroup mode = drawer.findViewById(R.id.rgRecordMode);
        // The radio groups start from the current mode and bitrate index, so reopening the drawer
        // shows the last choices.
        mode.check(activity.preRecordMode ? R.id.rbRecordPre : R.id.rbRecordNormal);
        mode.setOnCheckedChangeListener(new OwnerCheckedChangeListener(activity, 3));
        int[] ids = {R.id.rbBitrateLow, R.id.rbBitrateMid, R.id.rbBitrateHigh};
        RadioGroup bitrate = drawer.findViewById(R.id.rgRecordBitrate);
        bitrate.check(ids[activity.recordBitrateIndex]);
        bitrate.setOnCheckedChangeListener(new RadioCheckListener(activity, ids, 1));
        drawer.findViewById(R.id.btnStartRecord).setOnClickListener(v -> v.post(new Main5ActivityTask(activity, 10)));
        // Kept so the start button's handler can dismiss it.
        activity.recordDrawer = drawer;
        drawer.show();
        return true;
    }

    public static void invokeStartRecordingFromDrawer(Main5Activity activity) {
        // The drawer is dismissed and dropped before anything starts.
        if (activity.recordDrawer != null) activity.recordDrawer.dismiss();
        activity.recordDrawer = null;
        // Pre-record mode only starts the rolling buffer and relabels the button; the clip is
        // saved later from recordButtonClicked.
        if (activity.preRecordMode) {
            activity.directorViewModel.setRecordingBitrate(RECORD_BITRATES[activity.recordBitrateIndex]);
            activity.directorViewModel.startPreRecordBuffer();
            ((Button) activity.findViewById(R.id.fab2)).setText("回溯");
            return;
        }
        startRecordingFromDrawer(activity);
    }

    public static void startRecordingFromDrawer(Main5Activity activity) {
        // The bitrate is set before startRecording so the new recording uses it; files go under
        // the app's external files directory.
        activity.directorViewModel.setRecordingBitrate(RECORD_BITRATES[activity.recordBitrateIndex]);
        activity.directorViewModel.startRecording(activity.getExternalFilesDir(null).getAbsolutePath());
        ((Button) activity.findViewById(R.id.fab2)).setText("停止");
        activity.startLiveService();
    }

    public static void onRecordModeChecked(Main5Activity activity, RadioGroup group, int checkedId) {
        // Leaving pre-record mode stops a running buffer and resets the button label.
        activity.preRecordMode = checkedId == R.id.rbRecordPre;
        if (!activity.preRecordMode && activity.directorViewModel.isPreRecordBuffering()) {
            activity.directorViewModel.stopPreRecordBuffer();
            ((Button) activity.findViewById(R.id.fab2)).setText("录制");
        }
    }

    public static void invokeShowRecordingDrawerLambda(Main5Activity activity, int[] ids, RadioGroup group, int checkedId) {
        // The checked id's position in ids becomes the bitrate index; an id not in ids leaves the
        // index unchanged.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == checkedId) activity.recordBitrateIndex = i;
        }
    }

    public static void onGeneratePreRecordResult(Main5Activity activity, String clipPath) {
        // A null path means saving the clip failed.
        Toast.makeText(activity, clipPath != null ? "已保存: " + clipPath : "回溯录制失败", Toast.LENGTH_LONG).show();
    }

    // ── Scene templates ────────────────────────────────────────────────────────

    LayerTemplate.Orientation templateOrientation() {
        // orient 1 is portrait; any other value is landscape.
        return orient == 1 ? LayerTemplate.Orientation.PORTRAIT : LayerTemplate.Orientation.LANDSCAPE;
    }

    /** Lists this orientation's templates; tap loads one, a drag onto the preview loads it too, a long press deletes it. */
    public static void refreshSceneTemplates(Main5Activity activity, View view) {
        // The cache is refreshed before listing, so templates saved elsewhere appear.
        activity.directorViewModel.refreshTemplateCache();
        LinearLayout bar = activity.findViewById(R.id.divTemplates);
        // The bar is cleared first, so each call leaves exactly one item per template.
        bar.removeAllViews();
        for (LayerTemplate template : activity.directorViewModel.getTemplatesByOrientation(activity.templateOrientation())) {
            TextView item = new TextView(activity);
            item.setText(template.getName());
            item.setTextColor(0xFFFFFFFF);
            item.setPadding(16, 16, 16, 16);
            item.setOnClickListener(v -> activity.directorViewModel.loadTemplate(template.getName()));
            // Dragging an item carries a TemplateItem as the drag's local state; onTemplateDrop
            // accepts only that type.
            item.setOnTouchListener(new DragTouchListener(new TemplateItem(template.getName())));
            item.setOnLongClickListener(v -> {
                new AlertDialog.Builder(activity).setMessage("是否删除模板 " + template.getName() + "?")
                        .setPositiveButton("删除", (d, w) -> {
                            activity.directorViewModel.deleteTemplate(template.getName());
                            // Only the pressed item's view is removed; the bar is not rebuilt.
                            bar.removeView(v);
                        }).setNegativeButton("取消", null).show();
                return true;
            });
            bar.addView(item);
        }
    }

    boolean onTemplateDrop(View view, DragEvent event) {
        // Only the drop itself loads the template.
        if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof TemplateItem) {
            directorViewModel.loadTemplate(((TemplateItem) event.getLocalState()).name);
        }
        // Returns true for every event of a template drag, including ACTION_DRAG_STARTED. A view
        // that returns false there gets no more events of that drag, the drop included.
        return event.getLocalState() instanceof TemplateItem;
    }

    void showSaveTemplateDialog() {
        EditText name = new EditText(this);
        new AlertDialog.Builder(this).setTitle("保存模板").setView(name)
                .setPositiveButton("确定", new DialogClickListener(this, name, 0))
                .setNegativeButton("取消", null).show();
    }

    public static void onSaveTemplateConfirmed(Main5Activity activity, EditText input, DialogInterface dialog, int which) {
        // Empty or blank names are rejected with a toast.
        String name = input.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(activity, "模板名称不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The save task holds a copy of the layer list made now, so the template matches the
        // layers at the moment of confirming, even if the overwrite prompt stays open.
        Runnable save = new androidx.camera.core.processing.TemplateSaveOrScanTask(activity, name, activity.templateOrientation(),
                new ArrayList<>(activity.directorViewModel.getLayerStateValue()), 2);
        // An existing name asks before overwriting; a new name is saved at once.
        if (activity.directorViewModel.getTemplateNames().contains(name)) {
            new AlertDialog.Builder(activity).setMessage("模板已存在，是否覆盖?")
                    .setPositiveButton("覆盖", new ChoiceClickListener(2, save)).setNegativeButton("取消", null).show();
        } else {
            save.run();
        }
    }

    public static void runOverwriteConfirmed(Runnable action, DialogInterface dialog, int which) {
        action.run();
    }

    public static void saveCurrentAsTemplate(Main5Activity activity, String name, LayerTemplate.Orientation orientation, List<CompositingLayer> layers) {
        activity.directorViewModel.saveTemplate(name, orientation, layers);
        Toast.makeText(activity, "模板已保存: " + name, Toast.LENGTH_SHORT).show();
    }

    /** TemplateEditorActivity result: load the template it saved. */
    public static void onTemplateEditorResult(Main5Activity activity, ActivityResult result) {
        Intent data = result.getData();
        // Ignored unless the editor returns OK with a "templateName" extra.
        if (result.getResultCode() != RESULT_OK || data == null || data.getStringExtra("templateName") == null) return;
        // The cache is refreshed before loading, as in refreshSceneTemplates.
        activity.directorViewModel.refreshTemplateCache();
        activity.directorViewModel.loadTemplate(data.getStringExtra("templateName"));
    }

    // ── Adding layers ──────────────────────────────────────────────────────────

    void showAddLayerDialog() {
        // Menu entries in order: video, image, network stream, camera, action camera, wireless
        // cast.
        String[] names = {"视频", "图片", "网络拉流", "摄像头", "运动相机", "无线投屏"};
        List<Runnable> actions = new ArrayList<>();
        // Entry i runs the task built with kind i + 2, so names and kinds must stay in the same
        // order.
        for (int kind = 2; kind <= 7; kind++) actions.add(new Main5ActivityTask(this, kind));
        new AlertDialog.Builder(this).setTitle("添加图层").setItems(names, new ChoiceClickListener(1, actions)).show();
    }

    public static void invokeShowAddLayerDialog(List actions, DialogInterface dialog, int which) {
        ((Runnable) actions.get(which)).run();
    }

    void addSourceLayer(VideoSource source) {
        // A new layer covers the whole canvas (0,0 to 1,1), is unrotated, fully opaque and
        // visible, and is not a template layer.
        directorViewModel.addLayer(new CompositingLayer("", source, new com.pridevia.core.domain.entity.LayerRect(0f, 0f, 1f, 1f),
                com.pridevia.core.domain.entity.Rotation.R0, 1f, true, false));
    }

    static String newId(String prefix) {
        // A source id is the prefix, an underscore and the current time in milliseconds.
        return prefix + "_" + System.currentTimeMillis();
    }

    public static void runAddVideoLayer(Main5Activity activity) {
        // Clearing settingsLayer makes the picked files a new layer instead of additions to an
        // open layer.
        activity.settingsLayer = null;
        activity.videoPicker.launch("video/*");
    }

    public static void invokeAddImageLayer(Main5Activity activity) {
        // As with videos, the picked images become a new layer.
        activity.settingsLayer = null;
        activity.imagePicker.launch("image/*");
    }

    public static void relayAddNetworkStreamLayer(Main5Activity activity) {
        EditText url = new EditText(activity);
        url.setHint("rtmp://");
        new AlertDialog.Builder(activity).setTitle("网络拉流").setView(url)
                .setPositiveButton("确定", new DialogClickListener(activity, url, 1)).setNegativeButton("取消", null).show();
    }

    public static void relayNetworkStreamLayerDialog(Main5Activity activity, EditText input, DialogInterface dialog, int which) {
        String url = input.getText().toString().trim();
        // A blank URL adds nothing.
        if (url.isEmpty()) return;
        VideoSource.NetworkStream.Protocol protocol = url.startsWith("rtmp") ? VideoSource.NetworkStream.Protocol.RTMP
                : url.startsWith("rtsp") ? VideoSource.NetworkStream.Protocol.RTSP
                : url.contains(".m3u8") ? VideoSource.NetworkStream.Protocol.HLS
                : url.contains(".flv") ? VideoSource.NetworkStream.Protocol.HTTP_FLV : VideoSource.NetworkStream.Protocol.AUTO;
        activity.addSourceLayer(new VideoSource.NetworkStream(newId("stream"), "网络拉流", url, protocol));
    }

    public static void invokeAddCameraLayer(Main5Activity activity) {
        // Uses the back camera at 720p.
        activity.addSourceLayer(new VideoSource.Camera(newId("camera"), "摄像头", VideoSource.Camera.Facing.BACK, Resolution.R720));
    }

    public static void invokeAddActionCameraLayer(Main5Activity activity) {
        // No fixed address: the camera is the one found through the Wi-Fi gateway.
        activity.addSourceLayer(new VideoSource.ActionCamera(newId("action"), "运动相机", "0.0.0.0", Resolution.R1080));
    }

    public static void invokeAddRemoteSourceLayer(Main5Activity activity) {
        activity.addSourceLayer(new VideoSource.RemoteSource(newId("remote"), "无线投屏", 8080));
        activity.showPhoneCastAddress();
    }

    /** Shows the address a phone joins by as a QR code (PhoneCameraActivity scans it) and as text. */
    void showPhoneCastAddress() {
        String url = new com.pridevia.app.platform.RemoteSourceServer(this).getServerUrl(this);
        ImageView qr = new ImageView(this);
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(url, com.google.zxing.BarcodeFormat.QR_CODE, 512, 512);
            int[] pixels = new int[512 * 512];
            // Walks the pixels row by row: pixel i is at x = i % 512, y = i / 512. Set modules are
            // black, the rest white.
            for (int i = 0; i < pixels.length; i++) pixels[i] = matrix.get(i % 512, i / 512) ? 0xFF000000 : 0xFFFFFFFF;
            qr.setImageBitmap(Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888));
        } catch (com.google.zxing.WriterException e) {
            // On encoding failure the dialog still shows, with the address text and an empty
            // image.
            Log.w("Main5Activity", "phone-cast QR code failed: " + url, e);
        }
        new AlertDialog.Builder(this).setTitle("无线投屏").setMessage(url).setView(qr).setPositiveButton("确定", null).show();
    }

    /** A USB device picked in the USB camera dialog becomes a layer. */
    public static void relayAddLayerDialogResult(Main5Activity activity, String deviceName) {
        // USB layers are added at 1080p under the picked device name.
        activity.addSourceLayer(new VideoSource.UsbCamera(newId("usb"), "USB相机", deviceName, Resolution.R1080));
    }

    static List<String> uriStrings(List uris) {
        List<String> list = new ArrayList<>();
        // Each picked Uri is stored in its string form.
        for (Object uri : uris) list.add(uri.toString());
        return list;
    }

    /** Picked images: a new image layer, or more images for the layer whose settings are open. */
    public static void onSourceListUpdated(Main5Activity activity, List uris) {
        // A cancelled picker yields null or an empty list, and nothing changes.
        if (uris == null || uris.isEmpty()) return;
        List<String> picked = uriStrings(uris);
        CompositingLayer layer = activity.settingsLayer;
        // With an image layer's settings open, the picked images are appended to its list and its
        // current image stays; the dialog then shows the new count.
        if (layer != null && layer.getSource() instanceof VideoSource.Image) {
            VideoSource.Image image = (VideoSource.Image) layer.getSource();
            List<String> all = new ArrayList<>(image.getAllUris());
            all.addAll(picked);
            activity.replaceLayerSource(layer, new VideoSource.Image(image.getId(), image.getDisplayName(), image.getUri(), image.isWatermark(), all));
            activity.refreshImageSettings();
            return;
        }
        // Otherwise a new image layer shows the first picked image and keeps all of them in its
        // list.
        activity.addSourceLayer(new VideoSource.Image(newId("image"), "图片", picked.get(0), false, picked));
    }

    /** Picked videos: a new video layer, or more files for the layer whose settings are open. */
    public static void newLayersAdded(Main5Activity activity, List uris) {
        if (uris == null || uris.isEmpty()) return;
        List<String> picked = uriStrings(uris);
        CompositingLayer layer = activity.settingsLayer;
        // With a video layer's settings open, the files are appended and playback stays on the
        // current file.
        if (layer != null && layer.getSource() instanceof VideoSource.Video) {
            VideoSource.Video video = (VideoSource.Video) layer.getSource();
            List<String> all = new ArrayList<>(video.getAllUris());
            all.addAll(picked);
            activity.replaceLayerSource(layer, copyVideo(video, video.getUri(), all, video.getVolume(), video.getMuted(), video.getLoopMode()));
            activity.refreshVideoSettings();
            return;
        }
        // A new video layer starts with the first file, volume 50, sound on and single-file
        // looping.
        activity.addSourceLayer(new VideoSource.Video(newId("video"), "视频", picked.get(0), true, picked, 50, false, LoopMode.SINGLE));
    }

    /** Picked music files go to the background-music playlist. */
    public static void onSourceListReady(Main5Activity activity, List uris) {
        if (uris == null) return;
        for (Object uri : uris) {
            // The display name is the URI's last path segment, or the whole URI when there is
            // none.
            String name = ((Uri) uri).getLastPathSegment();
            activity.bgmPlayer.addMusic(uri.toString(), name != null ? name : uri.toString());
        }
        // Redraws the playlist with the added tracks.
        activity.showPlaylist();
    }

    // ── Layer slots ────────────────────────────────────────────────────────────

    void updateSlotUi(List<CompositingLayer> layers) {
        LinearLayout slots = findViewById(R.id.divSlots);
        // The row is rebuilt from scratch on each update.
        slots.removeAllViews();
        String selected = directorViewModel.getSelectedHandleValue();
        for (int i = 0; i < layers.size(); i++) {
            CompositingLayer layer = layers.get(i);
            View slot = LayoutInflater.from(this).inflate(R.layout.item_layer_slot, slots, false);
            TextView name = slot.findViewById(R.id.slotName);
            name.setText(layer.getName());
            // The selected layer's name is gold; the others are white.
            name.setTextColor(layer.getHandle().equals(selected) ? 0xFFFFD700 : 0xFFFFFFFF);
            // The name and thumbnail listeners hold the slot index; the other buttons hold the
            // layer object itself.
            name.setOnClickListener(new IndexedClickListener(this, i, 0));
            slot.findViewById(R.id.slotThumb).setOnClickListener(new IndexedClickListener(this, i, 1));
            slot.findViewById(R.id.slotVisible).setOnClickListener(new CompositingLayerClickListener(this, layer, 0));
            slot.findViewById(R.id.slotRotate).setOnClickListener(new CompositingLayerClickListener(this, layer, 1));
            slot.findViewById(R.id.slotUp).setOnClickListener(new CompositingLayerClickListener(this, layer, 2));
            slot.findViewById(R.id.slotDelete).setOnClickListener(new CompositingLayerClickListener(this, layer, 3));
            slot.findViewById(R.id.slotSettings).setOnClickListener(new CompositingLayerClickListener(this, layer, 4));
            slots.addView(slot);
        }
    }

    /** Selects the slot's layer. */
    public static void selectSlotLayer(Main5Activity activity, int index, View view) {
        List<CompositingLayer> layers = activity.directorViewModel.getLayerStateValue();
        // The index is checked again because the list may have shrunk since the slot was built.
        if (index < layers.size()) activity.directorViewModel.selectLayer(layers.get(index).getHandle());
    }

    /** Refreshes the slot thumbnail from the layer's current frame. */
    public static void refreshSlotThumbnail(Main5Activity activity, int index, View view) {
        List<CompositingLayer> layers = activity.directorViewModel.getLayerStateValue();
        if (index >= layers.size()) return;
        // The captured frame arrives through a callback and is set on the view with View.post; a
        // null frame leaves the old image in place.
        activity.directorViewModel.getPlatformSurface().captureLayerFrame(layers.get(index).getHandle(), 180,
                bitmap -> view.post(() -> { if (bitmap != null) ((ImageView) view).setImageBitmap(bitmap); }));
    }

    public static void toggleSlotLayerVisible(Main5Activity activity, CompositingLayer layer, View view) {
        // Layers are replaced whole, here by a copy with only the visibility flipped.
        activity.directorViewModel.updateLayer(layer.getHandle(), new CompositingLayer(layer.getHandle(), layer.getSource(),
                layer.getRect(), layer.getRotation(), layer.getAlpha(), !layer.getVisible(), layer.isTemplate()));
    }

    public static void rotateSlotLayer(Main5Activity activity, CompositingLayer layer, View view) {
        activity.directorViewModel.rotateLayer(layer.getHandle());
    }

    /** Moves the layer one step up in the stack. */
    public static void moveSlotLayerUp(Main5Activity activity, CompositingLayer layer, View view) {
        // Up means one index lower: a layer at 2 moves to 1. indexOf matches by equals, so the
        // first layer, or one no longer listed (-1), stays put.
        int from = activity.directorViewModel.getLayerStateValue().indexOf(layer);
        if (from > 0) activity.directorViewModel.moveLayer(from, from - 1);
    }

    public static void removeSlotLayer(Main5Activity activity, CompositingLayer layer, View view) {
        activity.directorViewModel.removeLayer(layer.getHandle());
    }

    public static void relaySlotSettingsClick(Main5Activity activity, CompositingLayer layer, View view) {
        // Only video, image, action-camera and USB-camera layers have settings; other types do
        // nothing.
        if (layer.getSource() instanceof VideoSource.Video) activity.showVideoSettings(layer);
        else if (layer.getSource() instanceof VideoSource.Image) activity.showImageSettings(layer);
        else if (layer.getSource() instanceof VideoSource.ActionCamera) relayActionCameraPanel(activity);
        else if (layer.getSource() instanceof VideoSource.UsbCamera) activity.showUsbCameraDialog();
    }

    /** Gives the preview the canvas aspect of the chosen orientation (9:16 or 16:9). */
    public static void adjustPreviewAspectRatio(Main5Activity activity) {
        View root = activity.findViewById(R.id.divRoot);
        int w = root.getWidth();
        int h = root.getHeight();
        // Before layout the root is 0×0, and nothing changes.
        if (w == 0 || h == 0) return;
        ViewGroup.LayoutParams lp = activity.previewTextureView.getLayoutParams();
        if (activity.orient == 1) {
            // Takes the largest 9:16 box inside the root: a 1080×2000 portrait root gives width
            // min(1080, 1125) = 1080 and height 1920. Landscape mirrors this: 2000×1080 gives
            // 1920×1080.
            lp.width = Math.min(w, h * 9 / 16);
            lp.height = lp.width * 16 / 9;
        } else {
            lp.height = Math.min(h, w * 9 / 16);
            lp.width = lp.height * 16 / 9;
        }
        activity.previewTextureView.setLayoutParams(lp);
    }

    void replaceLayerSource(CompositingLayer layer, VideoSource source) {
        // Everything except the source is carried over from the old layer.
        CompositingLayer updated = new CompositingLayer(layer.getHandle(), source, layer.getRect(), layer.getRotation(),
                layer.getAlpha(), layer.getVisible(), layer.isTemplate());
        directorViewModel.updateLayer(layer.getHandle(), updated);
        // Keeps settingsLayer pointing at the updated layer. Without this, the next edit in the
        // dialog would start from the old source and undo this one.
        settingsLayer = updated;
    }

    static VideoSource.Video copyVideo(VideoSource.Video v, String uri, List<String> uris, int volume, boolean muted, LoopMode loopMode) {
        // Keeps the id, display name and loop flag; callers pass the rest.
        return new VideoSource.Video(v.getId(), v.getDisplayName(), uri, v.getLoop(), uris, volume, muted, loopMode);
    }

    // ── Video layer settings ───────────────────────────────────────────────────

    void showVideoSettings(CompositingLayer layer) {
        // Set before refreshVideoSettings, which reads it.
        settingsLayer = layer;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_video_settings);
        videoSettingsDialog = dialog;
        int[] buttons = {R.id.btnVideoPlay, R.id.btnVideoPrev, R.id.btnVideoNext, R.id.btnVideoApply, R.id.btnVideoAdd};
        // The button at position i gets click kind i, so play, previous, next, apply and add are
        // kinds 0–4; remove and close are 7 and 8.
        for (int i = 0; i < buttons.length; i++) dialog.findViewById(buttons[i]).setOnClickListener(new ActivityClickListener(this, i));
        dialog.findViewById(R.id.btnVideoRemove).setOnClickListener(new ActivityClickListener(this, 7));
        dialog.findViewById(R.id.btnVideoClose).setOnClickListener(new ActivityClickListener(this, 8));
        // Dismissing by any route clears the dialog and settingsLayer together.
        dialog.setOnDismissListener(new ActivityClickListener2(this, 0));
        // Filled in before the radio and seek listeners are attached, so setting the initial
        // checks and progress does not trigger them.
        refreshVideoSettings();
        ((RadioGroup) dialog.findViewById(R.id.rgVideoLoop)).setOnCheckedChangeListener(new OwnerCheckedChangeListener(this, 0));
        ((RadioGroup) dialog.findViewById(R.id.rgVideoMute)).setOnCheckedChangeListener(new OwnerCheckedChangeListener(this, 1));
        ((SeekBar) dialog.findViewById(R.id.seekVideoVolume)).setOnSeekBarChangeListener(new VolumeSeekBarListener(this, 0));
        dialog.show();
    }

    void refreshVideoSettings() {
        // Does nothing when no dialog is open or the layer's source is not a video.
        if (videoSettingsDialog == null || !(settingsLayer.getSource() instanceof VideoSource.Video)) return;
        VideoSource.Video video = (VideoSource.Video) settingsLayer.getSource();
        // The name line reads like "2/3 <uri>" for the second of three files. The loop buttons are
        // indexed by LoopMode's ordinal, so their order must match the enum's declaration order.
        Dialog dialog = videoSettingsDialog;
        ((TextView) dialog.findViewById(R.id.txtVideoName)).setText((video.getCurrentIndex() + 1) + "/" + video.getAllUris().size() + " " + video.getUri());
        ((RadioGroup) dialog.findViewById(R.id.rgVideoLoop)).check(new int[]{R.id.rbLoopSingle, R.id.rbLoopList, R.id.rbLoopShuffle}[video.getLoopMode().ordinal()]);
        ((RadioGroup) dialog.findViewById(R.id.rgVideoMute)).check(video.getMuted() ? R.id.rbMute : R.id.rbSoundOn);
        ((SeekBar) dialog.findViewById(R.id.seekVideoVolume)).setProgress(video.getVolume());
        ((TextView) dialog.findViewById(R.id.txtVideoVolume)).setText(String.valueOf(video.getVolume()));
        ImageView thumb = dialog.findViewById(R.id.imgVideoThumb);
        // The tag records which file this load is for; the thumbnail is set only if the tag still
        // matches when the frame arrives.
        thumb.setTag(video.getUri());
        // Frame extraction runs on its own thread.
        new Thread(new ViewportDirector(this, video.getUri(), thumb, 1)).start();
    }

    void stepVideo(int step) {
        VideoSource.Video video = (VideoSource.Video) settingsLayer.getSource();
        List<String> all = video.getAllUris();
        // floorMod wraps both ways: with 3 files, -1 from index 0 gives 2, and +1 from index 2
        // gives 0.
        String uri = all.get(Math.floorMod(video.getCurrentIndex() + step, all.size()));
        // The player switches first, then the stored layer, then the dialog text and thumbnail.
        directorViewModel.getPlatformSurface().selectVideo(settingsLayer.getHandle(), uri);
        replaceLayerSource(settingsLayer, copyVideo(video, uri, all, video.getVolume(), video.getMuted(), video.getLoopMode()));
        refreshVideoSettings();
    }

    /** Play / pause. */
    public static void onVideoSettingsClick(Main5Activity activity, View view) {
        AndroidPlatformSurface surface = activity.directorViewModel.getPlatformSurface();
        String handle = activity.settingsLayer.getHandle();
        // Toggles on the player's current state, not on a stored flag.
        if (surface.isVideoPlaying(handle)) surface.pauseVideo(handle); else surface.resumeVideo(handle);
    }

    public static void showPreviousVideo(Main5Activity activity, View view) {
        activity.stepVideo(-1);
    }

    public static void showNextVideo(Main5Activity activity, View view) {
        activity.stepVideo(1);
    }

    /** Applies loop mode, mute and volume to the player and the layer. */
    public static void onVideoSettingsApply(Main5Activity activity, View view) {
        VideoSource.Video video = (VideoSource.Video) activity.settingsLayer.getSource();
        // The source stored on settingsLayer already carries the loop, mute and volume choices
        // made in the dialog; this hands the whole source to the player.
        activity.directorViewModel.getPlatformSurface().updateVideoSource(activity.settingsLayer.getHandle(), video);
        activity.videoSettingsDialog.dismiss();
    }

    public static void relayVideoSettingsClick(Main5Activity activity, View view) {
        activity.videoPicker.launch("video/*");
    }

    /** Removes the current file from the layer's list. */
    public static void removeCurrentVideo(Main5Activity activity, View view) {
        VideoSource.Video video = (VideoSource.Video) activity.settingsLayer.getSource();
        List<String> all = new ArrayList<>(video.getAllUris());
        // A layer keeps at least one file; with only one left, nothing is removed.
        if (all.size() < 2) return;
        // Removes by value, taking the first equal entry; the first remaining file becomes
        // current.
        all.remove(video.getUri());
        activity.directorViewModel.getPlatformSurface().selectVideo(activity.settingsLayer.getHandle(), all.get(0));
        activity.replaceLayerSource(activity.settingsLayer, copyVideo(video, all.get(0), all, video.getVolume(), video.getMuted(), video.getLoopMode()));
        activity.refreshVideoSettings();
    }

    public static void onRefreshVideoSettingsClick(Main5Activity activity, View view) {
        activity.videoSettingsDialog.dismiss();
    }

    public static void relayVideoSettingsDismiss(Main5Activity activity, DialogInterface dialog) {
        // Cleared together so that no later picker result or refresh acts on a closed dialog's
        // layer.
        activity.videoSettingsDialog = null;
        activity.settingsLayer = null;
    }

    /** Loop mode. */
    public static void videoSettingsRadioChecked(Main5Activity activity, RadioGroup group, int checkedId) {
        VideoSource.Video video = (VideoSource.Video) activity.settingsLayer.getSource();
        // An unrecognized button counts as single-file looping.
        LoopMode mode = checkedId == R.id.rbLoopList ? LoopMode.LIST : checkedId == R.id.rbLoopShuffle ? LoopMode.SHUFFLE : LoopMode.SINGLE;
        // Loop, mute and volume changes take effect on the player at once and are also stored on
        // the layer.
        activity.directorViewModel.getPlatformSurface().setVideoLoopMode(activity.settingsLayer.getHandle(), mode);
        activity.replaceLayerSource(activity.settingsLayer, copyVideo(video, video.getUri(), video.getUris(), video.getVolume(), video.getMuted(), mode));
    }

    /** Sound on / mute. */
    public static void onVideoMuteChecked(Main5Activity activity, RadioGroup group, int checkedId) {
        VideoSource.Video video = (VideoSource.Video) activity.settingsLayer.getSource();
        // Muting keeps the stored volume, so turning sound back on restores it.
        boolean muted = checkedId == R.id.rbMute;
        activity.directorViewModel.getPlatformSurface().setVideoVolume(activity.settingsLayer.getHandle(), video.getVolume(), muted);
        activity.replaceLayerSource(activity.settingsLayer, copyVideo(video, video.getUri(), video.getUris(), video.getVolume(), muted, video.getLoopMode()));
    }

    public static void applyVideoVolume(Main5Activity activity, int volume) {
        VideoSource.Video video = (VideoSource.Video) activity.settingsLayer.getSource();
        activity.directorViewModel.getPlatformSurface().setVideoVolume(activity.settingsLayer.getHandle(), volume, video.getMuted());
        activity.replaceLayerSource(activity.settingsLayer, copyVideo(video, video.getUri(), video.getUris(), volume, video.getMuted(), video.getLoopMode()));
    }

    /** Background: a frame of the video for the thumbnail. */
    public static void loadVideoThumbnail(Main5Activity activity, String uri, ImageView imageView) {
        Bitmap bitmap = null;
        // Runs on a background thread; the frame at time 0 becomes the thumbnail.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(activity, Uri.parse(uri));
            bitmap = retriever.getFrameAtTime(0);
        } catch (Exception e) {
            // Any failure is logged and a null bitmap is posted, which the UI side ignores.
            Log.w("Main5Activity", "video thumbnail failed: " + uri, e);
        } finally {
            // Released in finally; a failing release is ignored.
            try { retriever.release(); } catch (Exception ignored) { }
        }
        // Handed back to the UI thread with View.post.
        imageView.post(new ImageBitmapRunnable(imageView, uri, bitmap, 1));
    }

    public static void showVideoThumbnail(ImageView imageView, String uri, Bitmap bitmap) {
        // A stale result, from a file the user has already stepped away from, no longer matches
        // the tag and is dropped.
        if (bitmap != null && uri.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
    }

    public static Dialog getVideoSettingsDialog(Main5Activity activity) {
        return activity.videoSettingsDialog;
    }

    // ── Image layer settings ───────────────────────────────────────────────────

    void showImageSettings(CompositingLayer layer) {
        // Follows the same pattern as the video settings: the layer is set first, refreshed before
        // show, and cleared on dismiss.
        settingsLayer = layer;
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_image_settings);
        imageSettingsDialog = dialog;
        // Click kinds 5, 6, 17, 18 and 19 serve previous, next, add, remove and close.
        dialog.findViewById(R.id.btnImagePrev).setOnClickListener(new ActivityClickListener(this, 5));
        dialog.findViewById(R.id.btnImageNext).setOnClickListener(new ActivityClickListener(this, 6));
        dialog.findViewById(R.id.btnImageAdd).setOnClickListener(new ActivityClickListener(this, 17));
        dialog.findViewById(R.id.btnImageRemove).setOnClickListener(new ActivityClickListener(this, 18));
        dialog.findViewById(R.id.btnImageClose).setOnClickListener(new ActivityClickListener(this, 19));
        dialog.setOnDismissListener(new ActivityClickListener2(this, 1));
        refreshImageSettings();
        dialog.show();
    }

    void refreshImageSettings() {
        // Nothing to do without an open dialog or an image source.
        if (imageSettingsDialog == null || !(settingsLayer.getSource() instanceof VideoSource.Image)) return;
        VideoSource.Image image = (VideoSource.Image) settingsLayer.getSource();
        ((TextView) imageSettingsDialog.findViewById(R.id.txtImageName)).setText((image.getCurrentIndex() + 1) + "/" + image.getAllUris().size() + " " + image.getUri());
        ImageView thumb = imageSettingsDialog.findViewById(R.id.imgImageThumb);
        thumb.setTag(image.getUri());
        new Thread(new ViewportDirector(this, image.getUri(), thumb, 0)).start();
    }

    void stepImage(int step, boolean removeCurrent) {
        VideoSource.Image image = (VideoSource.Image) settingsLayer.getSource();
        List<String> all = new ArrayList<>(image.getAllUris());
        // Removing keeps at least one image and clamps the index: removing index 2 of 3 leaves 2
        // images and index 1. Stepping wraps with floorMod, as for videos.
        int index = image.getCurrentIndex();
        if (removeCurrent) {
            if (all.size() < 2) return;
            all.remove(index);
            index = Math.min(index, all.size() - 1);
        } else {
            index = Math.floorMod(index + step, all.size());
        }
        // The engine shows the new image before the layer record is replaced.
        directorViewModel.getPlatformSurface().replaceImage(settingsLayer.getHandle(), all.get(index));
        replaceLayerSource(settingsLayer, new VideoSource.Image(image.getId(), image.getDisplayName(), all.get(index), image.isWatermark(), all));
        refreshImageSettings();
    }

    public static void showPreviousImage(Main5Activity activity, View view) {
        activity.stepImage(-1, false);
    }

    public static void showNextImage(Main5Activity activity, View view) {
        activity.stepImage(1, false);
    }

    public static void onImageSettingsClick(Main5Activity activity, View view) {
        activity.imagePicker.launch("image/*");
    }

    public static void removeCurrentImage(Main5Activity activity, View view) {
        activity.stepImage(0, true);
    }

    public static void closeImageSettings(Main5Activity activity, View view) {
        activity.imageSettingsDialog.dismiss();
    }

    public static void onImageSettingsDismissed(Main5Activity activity, DialogInterface dialog) {
        activity.imageSettingsDialog = null;
        activity.settingsLayer = null;
    }

    /** Background: decodes the image for the thumbnail. */
    public static void loadImageThumbnail(Main5Activity activity, String uri, ImageView imageView) {
        Bitmap bitmap = null;
        // try-with-resources closes the stream; the image is decoded at full size.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w("Main5Activity", "image thumbnail failed: " + uri, e);
        }
        imageView.post(new ImageBitmapRunnable(imageView, uri, bitmap, 0));
    }

    public static void showImageThumbnail(ImageView imageView, String uri, Bitmap bitmap) {
        if (bitmap != null && uri.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
    }

    // ── Action camera panel ────────────────────────────────────────────────────

    static AndroidActionCamera actionCamera() {
        // The action camera comes from the PlatformBridge singleton.
        return PlatformBridge.getInstance().getActionCamera();
    }

    public static void relayActionCameraPanel(Main5Activity activity) {
        showActionCameraPanel(activity);
    }

    public static void showActionCameraPanel(Main5Activity activity) {
        // The dialog is created once and kept; later opens just show it again, so its observers
        // are added only once.
        if (activity.actionCameraDialog != null) {
            activity.actionCameraDialog.show();
            return;
        }
        AndroidActionCamera camera = actionCamera();
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_action_camera);
        activity.actionCameraDialog = dialog;
        int[] buttons = {R.id.btnActionConnect, R.id.btnActionDisconnect, R.id.btnActionAddLayer, R.id.btnActionWifi, R.id.btnActionLoad, R.id.btnActionClose};
        // The connect, disconnect, add-layer, Wi-Fi, load and close buttons get kinds 9 to 14.
        for (int i = 0; i < buttons.length; i++) dialog.findViewById(buttons[i]).setOnClickListener(new ActivityClickListener(activity, 9 + i));
        SeekBar exposure = dialog.findViewById(R.id.seekExposure);
        // Off until the camera's exposure values are loaded.
        exposure.setEnabled(false);
        TextView exposureLabel = dialog.findViewById(R.id.txtExposure);
        exposure.setOnSeekBarChangeListener(new SeekActionListener(activity, exposureLabel, exposure, 0));
        // Minus and plus share one handler, which tells them apart by view id.
        dialog.findViewById(R.id.btnEvMinus).setOnClickListener(new ScreenActionListener(activity, exposure, exposureLabel, 0));
        dialog.findViewById(R.id.btnEvPlus).setOnClickListener(new ScreenActionListener(activity, exposure, exposureLabel, 0));
        ((SeekBar) dialog.findViewById(R.id.seekZoom)).setOnSeekBarChangeListener(
                new SeekActionListener(activity, dialog.findViewById(R.id.txtZoom), camera, 1));
        ((RadioGroup) dialog.findViewById(R.id.rgWhiteBalance)).setOnCheckedChangeListener(new RadioGroupListener());
        // Shows the state now; the two observers below then follow changes to the connection state
        // and the error message.
        activity.showActionCameraState(camera);
        Observer<Object> follow = value -> activity.showActionCameraState(camera);
        FlowLiveDataConversions.asLiveData(camera.getConnectionState()).observe(activity, follow);
        FlowLiveDataConversions.asLiveData(camera.getLastErrorMessage()).observe(activity, follow);
        dialog.show();
    }

    void showActionCameraState(AndroidActionCamera camera) {
        String text;
        // Cases 1 to 3 read as connecting, connected and failed, with the last error appended when
        // there is one; any other state reads as not connected.
        switch (ConnectionStateSwitchMap.$SwitchMap$com$pridevia$app$platform$AndroidActionCamera$ConnectionState[camera.getConnectionState().getValue().ordinal()]) {
            case 1: text = "连接中"; break;
            case 2: text = "已连接"; break;
            case 3: text = camera.getLastErrorMessage().getValue() == null ? "连接失败" : "连接失败: " + camera.getLastErrorMessage().getValue(); break;
            default: text = "未连接"; break;
        }
        ((TextView) actionCameraDialog.findViewById(R.id.txtActionState)).setText(text);
    }

    /** Connect: connects to the camera found through the Wi-Fi gateway, then reads its settings. */
    public static void connectActionCamera(Main5Activity activity, View view) {
        AndroidActionCamera camera = actionCamera();
        new Thread(() -> {
            // connectDiscovered blocks, so it runs on a new thread.
            camera.connectDiscovered();
            // The settings are read only from a connected camera; after a failed Connect the slider stays off.
            if (camera.getConnectionState().getValue() == AndroidActionCamera.ConnectionState.CONNECTED) new MainActivityRunnable(activity, camera, 1).run();
        }).start();
    }

    /** Disconnect: the label follows the camera's state. */
    public static void relayActionCameraClick(Main5Activity activity, View view) {
        // disconnect is a suspend call, so it runs as a coroutine in the view model's scope.
        BuildersKt.launch(ViewModelKt.getViewModelScope(activity.directorViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> actionCamera().disconnect(continuation));
    }

    public static void actionCameraPanelClicked(Main5Activity activity, View view) {
        invokeAddActionCameraLayer(activity);
    }

    /** Wi-Fi name and password of the camera. */
    public static void showActionCameraWifiDialog(Main5Activity activity, View view) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText ssid = new EditText(activity);
        ssid.setHint("SSID");
        EditText password = new EditText(activity);
        password.setHint("密码");
        form.addView(ssid);
        form.addView(password);
        // The SSID and password are sent to the camera off the UI thread.
        new AlertDialog.Builder(activity).setTitle("WiFi设置").setView(form).setPositiveButton("确定", (d, w) ->
                new Thread(() -> saveActionCameraWifi(activity, ssid.getText().toString(), password.getText().toString())).start())
                .setNegativeButton("取消", null).show();
    }

    public static void reloadActionCameraSettings(Main5Activity activity, View view) {
        // Reads the settings again on a new thread.
        new Thread(new MainActivityRunnable(activity, actionCamera(), 1)).start();
    }

    public static void closeActionCameraPanel(Main5Activity activity, View view) {
        activity.actionCameraDialog.dismiss();
    }

    /** UI thread: zoom slider and label follow the camera. */
    public static void invokeUpdateZoomDisplayCamera(Main5Activity activity, AndroidActionCamera camera) {
        // Skipped if the panel was never opened.
        if (activity.actionCameraDialog == null) return;
        float zoom = camera.getZoom();
        // Zoom is shown in tenths, so 2.5× sets progress 25. The flag marks the change as made by
        // code.
        activity.zoomSeekUpdating = true;
        ((SeekBar) activity.actionCameraDialog.findViewById(R.id.seekZoom)).setProgress(Math.round(zoom * 10));
        activity.zoomSeekUpdating = false;
        ((TextView) activity.actionCameraDialog.findViewById(R.id.txtZoom)).setText(String.format(Locale.getDefault(), "%.1fx", zoom));
        activity.showActionCameraState(camera);
    }

    /** Background: reads the exposure steps and the current value, then shows them. */
    public static void loadActionCameraSettings(Main5Activity activity, AndroidActionCamera camera) {
        // EV_STEPS sorted ascending: -20, -17, -13, -10, -7, -3, 0, 3, 7, 10, 13, 17, 20.
        List<Integer> values = new ArrayList<>(java.util.Arrays.asList(EV_STEPS));
        Collections.sort(values, (left, right) -> relayExposureComparison(activity, left, right));
        // Finds the slider position of the camera's current value: exposure 7 is position 8. A
        // value not in the list (indexOf -1) gives 0.
        int position = Math.max(0, values.indexOf(camera.getExposure()));
        // View changes are posted to the UI thread.
        activity.runOnUiThread(new MainActivityTask(activity, values, position, 0));
        activity.runOnUiThread(new MainActivityRunnable(activity, camera, 0));
    }

    public static void relayActionCameraSettingsLoad(Main5Activity activity, List values, int position) {
        // Stored so the -/+ buttons can turn slider positions into raw values.
        activity.evRawValues = values;
        relayActionCameraSettingsUpdate(activity, values, position);
    }

    public static void relayActionCameraSettingsUpdate(Main5Activity activity, List values, int position) {
        if (activity.actionCameraDialog == null || values.isEmpty()) return;
        SeekBar exposure = activity.actionCameraDialog.findViewById(R.id.seekExposure);
        activity.exposureSeekUpdating = true;
        // With 13 values the slider runs from 0 to 12. It is enabled only here, once values exist.
        exposure.setMax(values.size() - 1);
        exposure.setEnabled(true);
        exposure.setProgress(position);
        activity.exposureSeekUpdating = false;
        ((TextView) activity.actionCameraDialog.findViewById(R.id.txtExposure)).setText(formatEvInt(activity, (Integer) values.get(position)));
    }

    public static void applyExposureToCamera(AndroidActionCamera camera, int value) {
        camera.setExposure(value);
    }

    public static void applyWhiteBalanceToCamera(AndroidActionCamera camera, int value) {
        camera.setWhiteBalance(value);
    }

    public static void exposureChanged(AndroidActionCamera camera, int value) {
        camera.setExposure(value);
    }

    /** White balance: the checked button's position is the camera's mode index. */
    public static void applyWhiteBalanceSelection(RadioGroup group, int checkedId) {
        // Uses the checked button's position among the group's children, so the third button gives
        // 2. An id that is not a child gives -1 and sends nothing.
        int index = group.indexOfChild(group.findViewById(checkedId));
        if (index >= 0) new Thread(new CameraActionTask(index, 1, actionCamera())).start();
    }

    /** The - and + buttons step the exposure slider by one. */
    public static void onExposureSeekClick(Main5Activity activity, SeekBar seekBar, TextView label, View view) {
        if (activity.evRawValues.isEmpty()) return;
        // Moves one step down or up, clamped to 0 and the slider max: plus at 12 of 12 stays 12.
        int position = Math.max(0, Math.min(seekBar.getMax(), seekBar.getProgress() + (view.getId() == R.id.btnEvPlus ? 1 : -1)));
        activity.exposureSeekUpdating = true;
        seekBar.setProgress(position);
        activity.exposureSeekUpdating = false;
        int raw = activity.evRawValues.get(position);
        label.setText(formatEvInt(activity, raw));
        // The raw value goes to the camera on a new thread.
        new Thread(new CameraActionTask(raw, 2, actionCamera())).start();
    }

    public static int relayExposureComparison(Main5Activity activity, Integer left, Integer right) {
        return Integer.compare(left, right);
    }

    /** Raw EV is in tenths of a stop. */
    public static CharSequence formatEvInt(Main5Activity activity, int raw) {
        // For example, -7 shows "EV -0.7" and 13 shows "EV +1.3"; the decimal separator follows
        // the default locale.
        return String.format(Locale.getDefault(), "EV %+.1f", raw / 10f);
    }

    public static List getEvRawValues(Main5Activity activity) {
        return activity.evRawValues;
    }

    public static boolean isExposureSeekUpdating(Main5Activity activity) {
        return activity.exposureSeekUpdating;
    }

    public static void setExposureSeekUpdating(Main5Activity activity, boolean updating) {
        activity.exposureSeekUpdating = updating;
    }

    public static boolean isZoomSeekUpdating(Main5Activity activity) {
        return activity.zoomSeekUpdating;
    }

    /** Background: stores the camera's Wi-Fi name and password. */
    public static void saveActionCameraWifi(Main5Activity activity, String ssid, String password) {
        // setWifi is called on a background thread; the result toast is shown on the UI thread.
        boolean ok = actionCamera().setWifi(ssid, password);
        activity.runOnUiThread(() -> Toast.makeText(activity, ok ? "WiFi已保存" : "WiFi保存失败", Toast.LENGTH_SHORT).show());
    }

    // ── USB camera ─────────────────────────────────────────────────────────────

    void showUsbCameraDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_usb_camera);
        usbCameraDialog = dialog;
        AndroidUsbCamera usb = directorViewModel.getPlatformSurface().getUsbCamera();
        // Asks for USB permission for attached cameras each time the dialog opens.
        usb.requestPermissionsForAttachedCameras();
        LinearLayout list = dialog.findViewById(R.id.divUsbDevices);
        // The device list is a snapshot taken when the dialog opens; devices attached later need
        // the dialog reopened.
        for (AndroidUsbCamera.UsbDeviceStatus device : usb.getConnectedDevices()) {
            TextView item = new TextView(this);
            // Devices already open are marked as in use but can still be picked.
            item.setText(device.getProductName() + (device.getOpened() ? " (使用中)" : ""));
            item.setPadding(16, 16, 16, 16);
            // The tag carries the device name to usbCameraDialogClicked.
            item.setTag(device.getDeviceName());
            item.setOnClickListener(new ActivityClickListener(this, 15));
            list.addView(item);
        }
        dialog.findViewById(R.id.btnUsbOk).setOnClickListener(new ActivityClickListener(this, 16));
        dialog.show();
    }

    /** A device row: adds that USB camera as a layer. */
    public static void usbCameraDialogClicked(Main5Activity activity, View view) {
        activity.runOnUiThread(new UsbDeviceItemListener(activity, (String) view.getTag(), 1));
        activity.usbCameraDialog.dismiss();
    }

    public static void usbCameraSettingsOkClicked(Main5Activity activity, View view) {
        activity.usbCameraDialog.dismiss();
    }

    // ── Audio panel and background music ───────────────────────────────────────

    void showAudioPanel() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_audio_panel);
        int[] ids = {R.id.rbMicBuiltin, R.id.rbMicExternal};
        ((RadioGroup) dialog.findViewById(R.id.rgAudioSource)).setOnCheckedChangeListener(new RadioCheckListener(this, ids, 0));
        VolumeIndicatorView indicator = dialog.findViewById(R.id.volumeIndicator);
        // The level meter runs only while this panel is open; the dismiss listener stops it.
        audioLevelMonitor.setOnLevel(new PhoneCameraCallback(indicator, 2));
        audioLevelMonitor.start();
        ((SeekBar) dialog.findViewById(R.id.seekAudioVolume)).setProgress(Integer.parseInt(getSharedPreferences("rtplibrary", MODE_PRIVATE).getString("audioVolume", "0")));
        ((SeekBar) dialog.findViewById(R.id.seekAudioVolume)).setOnSeekBarChangeListener(new VolumeSeekBarListener(this, 2));
        SeekBar bgmVolume = dialog.findViewById(R.id.seekBgmVolume);
        bgmVolume.setProgress(bgmPlayer.getVolume());
        bgmVolume.setOnSeekBarChangeListener(new VolumeSeekBarListener(this, 1));
        RadioGroup loop = dialog.findViewById(R.id.rgBgmLoop);
        // Buttons are indexed by the loop mode's ordinal, so their order must match the enum's.
        loop.check(new int[]{R.id.rbBgmSingle, R.id.rbBgmList, R.id.rbBgmShuffle}[bgmPlayer.getLoopMode().ordinal()]);
        loop.setOnCheckedChangeListener(new OwnerCheckedChangeListener(this, 2));
        dialog.findViewById(R.id.btnAddMusic).setOnClickListener(v -> musicPicker.launch("audio/*"));
        RecyclerView rv = dialog.findViewById(R.id.rvMusic);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(musicListAdapter);
        showPlaylist();
        dialog.setOnDismissListener(d -> audioLevelMonitor.stop());
        dialog.show();
    }

    /** Microphone choice: built-in or the first external input. */
    public static void onAudioSourceChecked(Main5Activity activity, int[] ids, RadioGroup group, int checkedId) {
        boolean external = checkedId == ids[1];
        AudioDeviceInfo chosen = null;
        for (AudioDeviceInfo device : ((AudioManager) activity.getSystemService(AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            // Takes the first input whose built-in-mic status differs from the external choice:
            // built-in takes the first TYPE_BUILTIN_MIC, external takes the first input of any
            // other type. If none is found, null is passed on and reported in the toast.
            if ((device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) != external) {
                chosen = device;
                break;
            }
        }
        activity.audioLevelMonitor.setPreferredDevice(chosen);
        Toast.makeText(activity, chosen != null ? "音频输入: " + chosen.getProductName() : "未找到该音频输入", Toast.LENGTH_SHORT).show();
    }

    public static void onBgmLoopModeChecked(Main5Activity activity, RadioGroup group, int checkedId) {
        // An unrecognized button counts as list looping.
        activity.bgmPlayer.setLoopMode(checkedId == R.id.rbBgmSingle ? BackgroundMusicPlayer.LoopMode.SINGLE
                : checkedId == R.id.rbBgmShuffle ? BackgroundMusicPlayer.LoopMode.SHUFFLE : BackgroundMusicPlayer.LoopMode.LIST);
    }

    public static Object relayVolumeChanged(VolumeIndicatorView indicator, Float level) {
        // Level callbacks reach the view through View.post.
        indicator.post(() -> indicator.setLevel(level));
        return Unit.INSTANCE;
    }

    /** BGM play-state callback: handled on the UI thread. */
    public static Object resolveAudioPanelState(Main5Activity activity, Boolean playing) {
        activity.runOnUiThread(new DispatchRunnable(activity, 17, playing));
        return Unit.INSTANCE;
    }

    /** Playlist row tapped: play it, or pause/resume the one playing. */
    public static Object relayAudioIndexChanged(Main5Activity activity, Integer index) {
        BackgroundMusicPlayer player = activity.bgmPlayer;
        // Tapping the playing row pauses it, tapping the current but paused row resumes it, and
        // tapping any other row starts that track.
        if (player.getCurrentIndex() == index && player.isPlaying()) player.pause();
        else if (player.getCurrentIndex() == index) player.resume();
        else player.play(index);
        activity.showPlaylist();
        return Unit.INSTANCE;
    }

    /** The music list, with ▶ on the current row only while it plays. */
    void showPlaylist() {
        // -1 marks no row.
        musicListAdapter.setItems(bgmPlayer.getPlaylist(), bgmPlayer.isPlaying() ? bgmPlayer.getCurrentIndex() : -1);
    }

    /** Playlist row's remove button. */
    public static Object relayAudioPanelInit(Main5Activity activity, Integer index) {
        activity.bgmPlayer.removeMusic(index);
        activity.showPlaylist();
        return Unit.INSTANCE;
    }

    public static void onBooleanResult(Main5Activity activity, Boolean playing) {
        // A play-state change redraws the list and re-runs applyStreamAudio, which starts or stops
        // mixing to match.
        activity.musicListAdapter.setItems(activity.bgmPlayer.getPlaylist(), playing ? activity.bgmPlayer.getCurrentIndex() : -1);
        applyStreamAudio(activity);
    }

    /**
     * The audio panel's settings reach the live stream's mixer: the mic volume saved as "audioVolume", the music
     * volume, and, while music plays and the stream is live, the playing track decoded into it.
     */
    public static void applyStreamAudio(Main5Activity activity) {
        AndroidStreaming streaming = PlatformBridge.getInstance().getAndroidStreaming();
        // Mixing needs all three: a streaming object, an audio mixer on it, and music playing.
        boolean mixing = streaming != null && streaming.hasAudioMixer() && activity.bgmPlayer.isPlaying();
        if (streaming != null) {
            String micVolume = activity.getSharedPreferences("rtplibrary", MODE_PRIVATE).getString("audioVolume", null);
            // The mic volume is applied only if one was ever saved.
            if (micVolume != null) streaming.setMicVolume(Integer.parseInt(micVolume));
            streaming.setBgmVolume(activity.bgmPlayer.getVolume());
            streaming.setBgmMixingEnabled(mixing);
        }
        // The decoder follows mixing: it is stopped and dropped when mixing ends and created when
        // mixing starts. In the other two cases it is left as is, so repeated calls never start a
        // second decoder.
        if (!mixing && activity.bgmDecoder != null) {
            activity.bgmDecoder.stop();
            activity.bgmDecoder = null;
        } else if (mixing && activity.bgmDecoder == null) {
            activity.bgmDecoder = new MusicPcmDecoder();
            activity.bgmDecoder.setOnPcmReady(pcm -> {
                // PCM goes to the streaming object captured when the decoder was created.
                streaming.feedBgmPcm(pcm);
                return Unit.INSTANCE;
            });
            // Decoding starts from the current track's URI.
            activity.bgmDecoder.start(activity.bgmPlayer.getPlaylist().get(activity.bgmPlayer.getCurrentIndex()).getUri());
        }
    }

    public static void onMusicItemReady(Main5Activity activity, BackgroundMusicPlayer.MusicItem item) {
        // A track that starts again (single loop) while it is mixed into the stream is decoded again from its start.
        if (activity.bgmDecoder != null) activity.bgmDecoder.start(item.getUri());
        // Here the current row is marked regardless of play state.
        activity.musicListAdapter.setItems(activity.bgmPlayer.getPlaylist(), activity.bgmPlayer.getCurrentIndex());
        Toast.makeText(activity, "正在播放: " + item.getName(), Toast.LENGTH_SHORT).show();
    }

    public static BackgroundMusicPlayer getBgmPlayer(Main5Activity activity) {
        return activity.bgmPlayer;
    }

    // ── Beauty panel ───────────────────────────────────────────────────────────

    void showBeautyPanel() {
        BeautyConfig config = BeautyManager.INSTANCE.getConfig();
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_beauty);
        // Switch i and state i go together: enable, camera, USB, action camera, compare.
        // BeautyToggleListener uses the same index.
        int[] switches = {R.id.swBeautyEnable, R.id.swBeautyCamera, R.id.swBeautyUsb, R.id.swBeautyAction, R.id.swBeautyCompare};
        boolean[] states = {config.getEnabled(), config.getCameraEnabled(), config.getUsbEnabled(), config.getActionEnabled(), config.getCompare()};
        for (int i = 0; i < switches.length; i++) {
            CompoundButton toggle = dialog.findViewById(switches[i]);
            toggle.setChecked(states[i]);
            toggle.setOnCheckedChangeListener(new BeautyToggleListener(config, i));
        }
        int[] seeks = {R.id.seekSmooth, R.id.seekWhiten, R.id.seekRedden, R.id.seekSharpen};
        int[] labels = {R.id.txtSmooth, R.id.txtWhiten, R.id.txtRedden, R.id.txtSharpen};
        int[] values = {config.getSmooth(), config.getWhiten(), config.getRedden(), config.getSharpen()};
        // Each slider and label pair shares index i with BeautyIntConsumer: smooth, whiten,
        // redden, sharpen.
        for (int i = 0; i < seeks.length; i++) {
            SeekBar seek = dialog.findViewById(seeks[i]);
            seek.setProgress(values[i]);
            ((TextView) dialog.findViewById(labels[i])).setText(String.valueOf(values[i]));
            seek.setOnSeekBarChangeListener(new SeekActionListener(this, dialog.findViewById(labels[i]), new BeautyIntConsumer(config, i), 2));
        }
        // Closing the panel persists the settings.
        dialog.setOnDismissListener(d -> BeautyManager.INSTANCE.save());
        dialog.show();
    }

    public static void setBeautySmooth(BeautyConfig config, int value) {
        config.setSmooth(value);
    }

    public static void setBeautyWhiten(BeautyConfig config, int value) {
        config.setWhiten(value);
    }

    public static void setBeautyRedden(BeautyConfig config, int value) {
        config.setRedden(value);
    }

    public static void setBeautySharpen(BeautyConfig config, int value) {
        config.setSharpen(value);
    }

    public static void setBeautyEnabled(BeautyConfig config, CompoundButton view, boolean checked) {
        config.setEnabled(checked);
        BeautyManager.INSTANCE.notifyChanged();
    }

    public static void setBeautyCameraEnabled(BeautyConfig config, CompoundButton view, boolean checked) {
        config.setCameraEnabled(checked);
        BeautyManager.INSTANCE.notifyChanged();
    }

    public static void setBeautyUsbEnabled(BeautyConfig config, CompoundButton view, boolean checked) {
        config.setUsbEnabled(checked);
        BeautyManager.INSTANCE.notifyChanged();
    }

    public static void setBeautyActionEnabled(BeautyConfig config, CompoundButton view, boolean checked) {
        config.setActionEnabled(checked);
        BeautyManager.INSTANCE.notifyChanged();
    }

    public static void setBeautyCompare(BeautyConfig config, CompoundButton view, boolean checked) {
        config.setCompare(checked);
        BeautyManager.INSTANCE.notifyChanged();
    }
}
