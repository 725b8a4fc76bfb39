/*
 * Runs AndroidPlatformSurface on a real VideoEngine at 320x180 and adds one compositing layer for
 * each VideoSource kind. It waits for the GL thread to pick them up and checks frames, device
 * state and network traffic. The static helpers (polling wait, free port, Wi-Fi gateway, fake USB
 * device) are shared with other tests. Further cases cover a USB permission granted by broadcast
 * and an action camera with no address. Each test goes through startEngine, and tearDown releases
 * the surface before the engine.
 */
package com.pridevia.app.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.Resolution;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformSurfaceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final VideoEngine engine = new VideoEngine();
    private AndroidPlatformSurface surface;

    /**
     * Each round advances the main looper by 40 ms of virtual time and sleeps 20 ms of real time,
     * so both main-thread posts and background threads make progress. A 30-second real-time
     * deadline throws an AssertionError naming what was awaited.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
            Thread.sleep(20);
        }
    }

    /**
     * Binding port 0 lets the system choose an unused port. The socket is closed on return, so the
     * code under test can bind that port.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The action camera is found through the Wi-Fi gateway: 127.0.0.1, this machine. */
    public static void pointWifiGatewayHere() {
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        // DhcpInfo keeps the address as a little-endian int, so this value reads as 127.0.0.1.
        dhcp.gateway = 0x0100007f;
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setDhcpInfo(dhcp);
    }

    /**
     * Minimal LifecycleOwner backed by its own LifecycleRegistry, which is handed to the surface.
     */
    static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    /**
     * The engine is prepared before the surface is initialised with its video core at the same
     * 320x180. Compositing is set up last. The field is assigned so that tearDown can release it.
     */
    AndroidPlatformSurface startEngine(AndroidActionCamera actionCamera) {
        engine.prepare(320, 180, 30, 1_000_000);
        surface = new AndroidPlatformSurface(ctx, new AndroidUsbCamera(ctx), new AndroidCameraInput(ctx),
                new AndroidMediaPlayer(ctx), actionCamera);
        surface.init(engine.getVideoCore(), 320, 180);
        surface.setupCompositing();
        return surface;
    }

    @After
    public void tearDown() {
        if (surface != null) surface.release();
        engine.release();
    }

    /**
     * Every layer fills the whole frame, unrotated, at opacity 1.
     */
    private static CompositingLayer layer(String handle, VideoSource source) {
        return new CompositingLayer(handle, source, LayerRect.Companion.getFULL(), Rotation.R0, 1f, true, false);
    }

    public static UsbDevice attachUsbCamera(boolean permitted) {
        Context ctx = RuntimeEnvironment.getApplication();
        // The device name path is reused later: with '/' turned into '_', it forms the suffix of
        // the permission broadcast action. The permitted flag decides whether the shadow
        // UsbManager reports access.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "maker", "cam",
                "1.0", new UsbConfiguration[0], "sn", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void preparesAndCompositesEveryKindOfSource() throws Exception {
        UsbDevice device = attachUsbCamera(true);

        // A 64x32 PNG gives the image layer a source aspect ratio of 64/32 = 2.
        File image = new File(ctx.getCacheDir(), "layer.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The remote source layer must listen on this port, which the socket connect below proves.
        // The HTTP server socket only captures the stream request, and accept gives up after 10
        // seconds.
        int remotePort = freePort();
        ServerSocket http = new ServerSocket(0);
        http.setSoTimeout(10_000);

        pointWifiGatewayHere();
        AndroidActionCamera actionCamera = new AndroidActionCamera(ctx);
        startEngine(actionCamera);
        Owner owner = new Owner();
        surface.setLifecycleOwner(owner);
        AtomicInteger frames = new AtomicInteger();
        surface.setGlFrameProbe((fbo, w, h) -> {
            frames.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        });

        surface.addLayer(layer("cam", new VideoSource.Camera("c", "cam", VideoSource.Camera.Facing.BACK, Resolution.R720)));
        surface.addLayer(layer("usb", new VideoSource.UsbCamera("u", "usb", null, Resolution.R720)));
        surface.addLayer(layer("action", new VideoSource.ActionCamera("a", "action", "127.0.0.1", Resolution.R720)));
        surface.addLayer(layer("image", new VideoSource.Image("i", "img", "file://" + image.getAbsolutePath())));
        surface.addLayer(layer("video", new VideoSource.Video("v", "video", new File(ctx.getCacheDir(), "clip.mp4").toURI().toString())));
        surface.addLayer(layer("stream", new VideoSource.NetworkStream("n", "net", "http://127.0.0.1:" + http.getLocalPort() + "/live.flv",
                VideoSource.NetworkStream.Protocol.AUTO)));
        surface.addLayer(layer("remote", new VideoSource.RemoteSource("r", "remote", remotePort)));

        // Layers are taken up on the GL thread, so the test first waits for all seven to be
        // active. It then waits for more than two further probed frames counted from that point.
        waitFor("all layers on the GL thread", () -> surface.getActiveLayerInfos().size() == 7);
        int before = frames.get();
        waitFor("composited frames", () -> frames.get() > before + 2);

        assertTrue(surface.getUsbCamera().isDeviceOpened(device.getDeviceName()));
        waitFor("action camera preview", () -> actionCamera.getPreviewActive().getValue());
        assertEquals(AndroidActionCamera.ConnectionState.CONNECTED, actionCamera.getConnectionState().getValue());
        assertEquals("video", surface.getActiveVideoHandle());
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", remotePort)) {
            assertTrue(s.isConnected());
        }
        assertEquals(2f, surface.getSourceAspectRatio("image"), 0.001f);
        // The HTTP stream is asked for over HTTP.
        try (ServerSocket server = http; java.net.Socket s = server.accept()) {
            assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine().startsWith("GET /live.flv"));
        }

        // Removing the USB and action layers closes the device and stops the preview, leaving 7 −
        // 2 = 5 layers.
        surface.removeLayer("usb");
        surface.removeLayer("action");
        waitFor("USB layer closed", () -> !surface.getUsbCamera().isDeviceOpened(device.getDeviceName()));
        waitFor("action camera preview stopped", () -> !actionCamera.getPreviewActive().getValue());
        assertEquals(5, surface.getLayerCount());
    }

    @Test
    public void usbCameraOpensWhenThePermissionBroadcastGrantsIt() throws Exception {
        // Attached without permission, so adding the layer must request it. The awaited state
        // together with the toast shows that the request went out.
        UsbDevice device = attachUsbCamera(false);
        startEngine(new AndroidActionCamera(ctx));
        surface.addLayer(layer("usb", new VideoSource.UsbCamera("u", "usb", null, Resolution.R720)));
        // The toast follows the request, so the permission receiver is registered by then.
        waitFor("permission request", () -> surface.getUsbCamera().getConnectionState().getValue()
                == com.pridevia.core.platform.PlatformUsbCamera.ConnectionState.REQUESTING_PERMISSION
                && "请授权USB访问权限".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Re-attaching with permission and then sending the grant on the device-specific action
        // moves the camera to OPENED.
        attachUsbCamera(true);
        ctx.sendBroadcast(new android.content.Intent("com.pridevia.app.USB_PERMISSION._dev_bus_usb_001_002")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor("USB camera opened", () -> surface.getUsbCamera().isDeviceOpened(device.getDeviceName())
                && surface.getUsbCamera().getConnectionState().getValue()
                == com.pridevia.core.platform.PlatformUsbCamera.ConnectionState.OPENED);
    }

    @Test
    public void actionCameraWithoutAnAddressFailsAndItsSettingsNeedAConnection() throws Exception {
        AndroidActionCamera camera = new AndroidActionCamera(ctx);
        camera.startPreview(new android.graphics.SurfaceTexture(1), "0.0.0.0", Resolution.R720);
        waitFor("failed state", () -> camera.getConnectionState().getValue() == AndroidActionCamera.ConnectionState.FAILED);
        assertEquals("未发现运动相机，请确保已连接相机WiFi", camera.getLastErrorMessage().getValue());
        org.junit.Assert.assertFalse(camera.setExposure(2));
        org.junit.Assert.assertFalse(camera.getPreviewActive().getValue());
    }
}
