/*
 * Drives DirectorViewModel against real Android platform classes under Robolectric rather than
 * mocks. setUp builds the objects in dependency order. The surface comes first from the camera,
 * player and action-camera inputs, streaming takes the surface, and recording takes the engine,
 * streaming and surface. Repositories then wrap those objects, and the template repository uses
 * Gson with the VideoSource adapter. Finally the engine is started at 320x180 and 30 fps. Platform
 * work completes asynchronously, so most checks poll with waitFor instead of asserting right after
 * a call. One test covers layers, templates and streaming, and the other covers segment recording
 * and the pre-record clip buffer.
 */
package com.pridevia.app.ui.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import com.blankj.utilcode.util.Utils;
import com.google.gson.GsonBuilder;
import com.pridevia.app.data.repository.AndroidLayerRepository;
import com.pridevia.app.data.repository.AndroidRecordingRepository;
import com.pridevia.app.data.repository.AndroidStreamingRepository;
import com.pridevia.app.data.repository.AndroidTemplateRepository;
import com.pridevia.app.platform.AndroidActionCamera;
import com.pridevia.app.platform.AndroidCameraInput;
import com.pridevia.app.platform.AndroidMediaPlayer;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.platform.AndroidRecording;
import com.pridevia.app.platform.AndroidStreaming;
import com.pridevia.app.platform.AndroidUsbCamera;
import com.pridevia.app.platform.VideoEngine;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.StreamConfig;
import com.pridevia.core.domain.entity.StreamState;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pridevia.app.platform.AndroidPlatformSurfaceTest;

@RunWith(RobolectricTestRunner.class)
public class DirectorViewModelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One engine per test instance, shared by the recording and the view model so both work on the
     * same frames.
     */
    private final VideoEngine engine = new VideoEngine();
    private AndroidPlatformSurface surface;
    private DirectorViewModel vm;

    @Before
    public void setUp() {
        // The utility library is initialised with the application before any platform class is
        // built.
        Utils.init(app);
        surface = new AndroidPlatformSurface(app, new AndroidUsbCamera(app), new AndroidCameraInput(app),
                new AndroidMediaPlayer(app), new AndroidActionCamera(app));
        AndroidStreaming streaming = new AndroidStreaming(app, surface);
        AndroidRecording recording = new AndroidRecording(app, engine, streaming, surface);
        vm = new DirectorViewModel(new AndroidLayerRepository(surface), new AndroidStreamingRepository(streaming),
                new AndroidRecordingRepository(recording),
                new AndroidTemplateRepository(app, new GsonBuilder().registerTypeAdapter(VideoSource.class, new VideoSourceTypeAdapter()).create()),
                surface, engine, recording);
        // The engine is started before any test adds layers or starts output.
        vm.initEngine(320, 180, 30);
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the engine and outputs from one test do not
        // carry into the next.
        vm.shutdownForDestroy();
    }

    /**
     * Writes a blank 16x16 PNG to the cache and wraps it in a layer with an empty handle, so
     * addLayer has to assign one, covering the top-left quarter (0, 0, 0.5, 0.5) at R0.
     */
    private CompositingLayer imageLayer() throws Exception {
        File image = new File(app.getCacheDir(), "vm.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new CompositingLayer("", new VideoSource.Image("i", "img", Uri.fromFile(image).toString()),
                new LayerRect(0f, 0f, 0.5f, 0.5f), Rotation.R0, 1f, true, false);
    }

    @Test
    public void layerTemplateAndStreamCallsReachThePlatform() throws Exception {
        CompositingLayer added = vm.addLayer(imageLayer());
        assertNotEquals("", added.getHandle());
        AndroidPlatformSurfaceTest.waitFor("layer on the surface", () -> surface.getLayerCount() == 1);

        // Saves, waits for the name to appear, clears, then loads: both the surface count and the
        // view-model state must return to one layer with the same rect.
        vm.saveTemplate("one", Collections.singletonList(added));
        AndroidPlatformSurfaceTest.waitFor("template cached", () -> vm.getTemplateNames().contains("one"));
        vm.clearLayers();
        AndroidPlatformSurfaceTest.waitFor("layers cleared", () -> surface.getLayerCount() == 0);
        vm.loadTemplate("one");
        AndroidPlatformSurfaceTest.waitFor("template layers back", () -> surface.getLayerCount() == 1
                && vm.getLayerStateValue().size() == 1);
        assertEquals(added.getRect(), vm.getLayerStateValue().get(0).getRect());

        // A local ServerSocket on a free port gives the RTMP URL a listener, but the test never
        // reads from it, so the stream is only expected to reach Connecting.
        try (ServerSocket server = new ServerSocket(0)) {
            vm.startStream("main", new StreamConfig("rtmp://127.0.0.1:" + server.getLocalPort() + "/live/test",
                    com.pridevia.core.domain.entity.StreamProtocol.RTMP, 320, 180, 25, 500, 2, 0, 64, 44100, true));
            AndroidPlatformSurfaceTest.waitFor("stream connecting", () -> vm.getStreamStateValue() instanceof StreamState.Connecting);
            // isStreaming is already true while the state is Connecting.
            assertTrue(vm.isStreaming());
        }
    }

    @Test
    public void recordingWritesSegmentsAndPreRecordTriggerReturnsAClip() throws Exception {
        // Segments go into a fresh cache directory so that only files from this recording are
        // counted.
        File dir = new File(app.getCacheDir(), "rec");
        dir.mkdirs();
        vm.addLayer(imageLayer());
        vm.startRecording(dir.getAbsolutePath());
        AndroidPlatformSurfaceTest.waitFor("recording", () -> vm.isRecording().getValue());
        // Right after start, the directory holds exactly one .mp4 file, so the first segment is
        // created when recording starts.
        File[] segments = dir.listFiles();
        assertEquals(1, segments.length);
        assertTrue(segments[0].getName().endsWith(".mp4"));
        // Pausing and resuming at once must not end the recording, and the elapsed time must still
        // reach 200 ms.
        vm.pauseRecording();
        vm.resumeRecording();
        AndroidPlatformSurfaceTest.waitFor("elapsed time", () -> vm.getRecordingElapsedMs().getValue() >= 200);
        assertTrue(vm.isRecording().getValue());
        vm.stopRecording();
        AndroidPlatformSurfaceTest.waitFor("stopped", () -> !vm.isRecording().getValue());

        vm.startPreRecordBuffer();
        AndroidPlatformSurfaceTest.waitFor("buffering", vm::isPreRecordBuffering);
        AtomicReference<String> clip = new AtomicReference<>();
        // triggerPreRecord reports the clip as a URI string through the callback, and its path
        // must point at an existing file.
        vm.triggerPreRecord(clip::set);
        AndroidPlatformSurfaceTest.waitFor("clip", () -> clip.get() != null);
        assertTrue(new File(Uri.parse(clip.get()).getPath()).exists());
        vm.stopPreRecordBuffer();
        AndroidPlatformSurfaceTest.waitFor("buffer stopped", () -> !vm.isPreRecordBuffering());
        // After the buffer stops, it no longer reports being ready for a clip.
        assertFalse(vm.isPreRecordBufferReady());
    }
}
