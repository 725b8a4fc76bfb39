// Stand-in for the UVC camera class that UvcDexLoader loads from the UVC library's DEX (not rebuilt here):
// the device is opened through the project's USBMonitor control block, the frame sizes come from the device's
// UVC frame descriptors, and preview state is kept for the display Surface it is given.
package com.jiangdg.uvc;

import android.view.Surface;

import com.jiangdg.usb.USBMonitor;
import com.jiangdg.utils.Size;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    private static final int CS_INTERFACE = 0x24;
    private static final int VS_FRAME_UNCOMPRESSED = 0x05;
    private static final int VS_FRAME_MJPEG = 0x07;

    private USBMonitor.UsbControlBlock ctrlBlock;
    private Surface previewSurface;
    private boolean previewing;

    public UVCCamera() {
    }

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.getConnection() == null) {
            throw new UnsupportedOperationException("open failed: no connection");
        }
        this.ctrlBlock = ctrlBlock;
    }

    /** Frame sizes listed by the device's video-streaming frame descriptors. */
    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        byte[] raw = ctrlBlock == null ? null : ctrlBlock.getRawDescriptors();
        if (raw == null) return sizes;
        int i = 0;
        while (i + 2 < raw.length) {
            int len = raw[i] & 0xff;
            if (len == 0) break;
            int type = raw[i + 1] & 0xff;
            int subtype = raw[i + 2] & 0xff;
            if (type == CS_INTERFACE && (subtype == VS_FRAME_UNCOMPRESSED || subtype == VS_FRAME_MJPEG)
                    && len >= 9 && i + 8 < raw.length) {
                int w = (raw[i + 5] & 0xff) | (raw[i + 6] & 0xff) << 8;
                int h = (raw[i + 7] & 0xff) | (raw[i + 8] & 0xff) << 8;
                Size size = new Size(w, h);
                if (!sizes.contains(size)) sizes.add(size);
            }
            i += len;
        }
        return sizes;
    }

    public void setPreviewDisplay(Surface surface) {
        previewSurface = surface;
    }

    public void startPreview() {
        if (ctrlBlock == null) throw new IllegalStateException("camera not opened");
        if (previewSurface == null || !previewSurface.isValid()) throw new IllegalStateException("no preview surface");
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void close() {
        stopPreview();
        ctrlBlock = null;
    }

    public void destroy() {
        close();
        previewSurface = null;
    }
}
