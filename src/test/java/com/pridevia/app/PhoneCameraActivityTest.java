/*
 * Tests that scanning a QR code with a connect address links the phone camera activity to a local
 * RemoteSourceServer, and that an unreachable address ends in an error status. The main test
 * builds camera frames from generated QR codes and feeds them straight into a QrCodeAnalyzer. It
 * then waits for the server to register a CAMERA source and pushes hand-made encoder buffers
 * through the activity's codec until the server logs its first frame. A shadow MediaCodec supplies
 * the input surface the encoder needs, and a pass-through AVC encoder config returns each queued
 * input unchanged.
 */
package com.pridevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pridevia.app.platform.AndroidPlatformSurfaceTest;
import com.pridevia.app.platform.RemoteSourceServer;

import live.yidaobo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneCameraActivityTest.SurfaceInputCodec.class)
public class PhoneCameraActivityTest {

    /** Robolectric's codec has no input surface; this one hands out a plain one. */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        @Implementation
        public Surface createInputSurface() {
            // A SurfaceTexture with texture name 0 is enough here, since nothing in these tests
            // draws into the surface.
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** A camera frame whose luminance plane shows the QR code of text, in rows of stride bytes. */
    private static ImageProxy qrFrame(String text, int stride) throws Exception {
        // The code is rendered at 240x240 modules, and each module becomes one luminance byte:
        // black for set bits, 255 for clear.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // Every row but the last takes a full stride, and the last holds only the 240 pixels; with
        // stride 256 that is 256*239+240 = 61424 bytes.
        ByteBuffer luma = ByteBuffer.allocate(stride * 239 + 240);
        for (int y = 0; y < 240; y++) {
            // Each row starts at y*stride, so the bytes between 240 and the stride stay zero as
            // row padding.
            luma.position(y * stride);
            for (int x = 0; x < 240; x++) luma.put((byte) (m.get(x, y) ? 0 : 255));
        }
        // Flipping sets the limit to the end of the last row and the position to 0, so readers see
        // the whole plane.
        luma.flip();
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return stride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return luma; }
        };
        Image image = new Image() {
            @Override public int getFormat() { return 35; }
            @Override public int getWidth() { return 240; }
            @Override public int getHeight() { return 240; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
            @Override public void close() {}
        };
        // The proxy answers only getImage, with the fake image; any other ImageProxy method
        // returns null.
        return (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[]{ImageProxy.class},
                (proxy, method, args) -> method.getName().equals("getImage") ? image : null);
    }

    private static void encode(MediaCodec codec, byte[] data, int flags) {
        // The timeout is in microseconds, so this waits up to one second for a free input buffer.
        int index = codec.dequeueInputBuffer(1_000_000);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }

    @Test
    public void scansTheDirectorsCodeConnectsAndSendsEncodedFrames() throws Exception {
        int port;
        // Binding to port 0 lets the OS choose a free loopback port; the probe closes at once and
        // the number is reused for the server.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        LinkedBlockingQueue<String> registered = new LinkedBlockingQueue<>();
        RemoteSourceServer server = new RemoteSourceServer(null);
        // Each connecting source records its kind in the queue and receives a fresh Surface.
        server.setOnSourceConnected((id, name, kind) -> {
            registered.add(kind);
            return new Surface(new SurfaceTexture(0));
        });
        server.start(port);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try {
            PhoneCameraActivity activity = Robolectric.buildActivity(PhoneCameraActivity.class).setup().get();
            // Setup shows a dialog first; its start-scan button opens the scanner dialog that is
            // fetched next.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnStartScan).performClick();
            Dialog scanner = ShadowDialog.getLatestDialog();
            TextView status = scanner.findViewById(R.id.tvScannerStatus);
            boolean[] scanned = {false};
            // The one-element array serves as a mutable flag, shared by the analyzer and the
            // camera listener.
            QrCodeAnalyzer analyzer = new QrCodeAnalyzer(activity, scanned, status, activity.stateHolder, scanner);
            new CameraStartListener(activity, scanner.findViewById(R.id.scannerPreviewView), status, scanned, scanner)
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 240, 240);

            // A code that is not a director's address is passed over.
            analyzer.analyze(qrFrame("https://example.com/", 240));
            assertNull(activity.currentUrl);
            assertFalse(scanned[0]);

            // Rows padded past the width, as many cameras deliver them.
            analyzer.analyze(qrFrame("tcp://127.0.0.1:" + port + "/connect", 256));
            assertTrue(scanned[0]);
            assertFalse(scanner.isShowing());
            // Advancing the main looper lets posted connection work run before the test waits on
            // the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("CAMERA", registered.poll(10, TimeUnit.SECONDS));
            AndroidPlatformSurfaceTest.waitFor("encoder", () -> activity.encoder != null);
            assertNotNull(activity.surface);

            // The codec-config buffer goes in before the key frame; the test then waits for the
            // server's log line with the first-frame prefix.
            encode(activity.encoder.codec, new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            encode(activity.encoder.codec, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88}, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            AndroidPlatformSurfaceTest.waitFor("first frame", () -> ShadowLog.getLogsForTag("RemoteSourceServer").stream()
                    .anyMatch(l -> l.msg.startsWith("远程源: 收到首帧 (tag=1")));

            // Stopping must clear the transmitter synchronously, since the assertion follows the
            // click with no idle.
            activity.findViewById(R.id.btnStop).performClick();
            assertNull(activity.transmitter);
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void refusedDirectorAddressShowsTheError() throws Exception {
        int port;
        // The probe socket is closed before the connect, so nothing listens on this port and the
        // connection is refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        PhoneCameraActivity activity = Robolectric.buildActivity(PhoneCameraActivity.class).setup().get();
        activity.currentUrl = "tcp://127.0.0.1:" + port + "/connect";
        // Running the task directly with currentUrl already set skips the scan; the test then
        // waits for the status to show the error prefix.
        new PhoneCameraUiTask(activity, 2).run();
        AndroidPlatformSurfaceTest.waitFor("error status", () -> activity.statusText.getText().toString().startsWith("错误: "));
    }
}
