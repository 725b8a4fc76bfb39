package com.pridevia.app;

import android.app.Dialog;
import android.media.Image;
import android.util.Log;
import android.widget.TextView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

public final class QrCodeAnalyzer implements ImageAnalysis.Analyzer {
    public final PhoneCameraActivity activity;
    /**
     * Shared with the creator; once it is true, every later frame is closed without being read.
     */
    public final boolean[] qrScanned;
    public final TextView statusText;
    public final androidx.lifecycle.LifecycleOwner lifecycleHolder;
    public final Dialog dialog;

    public QrCodeAnalyzer(PhoneCameraActivity phoneCameraActivity, boolean[] qrScanned, TextView statusText, LifecycleHolder lifecycleHolder, Dialog dialog) {
        this.activity = phoneCameraActivity;
        this.qrScanned = qrScanned;
        this.statusText = statusText;
        this.lifecycleHolder = lifecycleHolder;
        this.dialog = dialog;
    }

    @Override
    public final void analyze(ImageProxy imageProxy) {
        TextView statusText = this.statusText;
        androidx.lifecycle.LifecycleOwner lifecycleHolder = this.lifecycleHolder;
        Dialog dialog = this.dialog;
        PhoneCameraActivity phoneCameraActivity = this.activity;
        phoneCameraActivity.getClass();
        boolean[] qrScanned = this.qrScanned;
        if (qrScanned[0]) {
            imageProxy.close();
            return;
        }
        try {
            Image image = imageProxy.getImage();
            if (image == null) {
                imageProxy.close();
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // Plane 0 of a YUV_420_888 frame is luminance, which is all ZXing needs here.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // The row stride can exceed the width because of padding, so it is used as the data
            // width while the crop stays width by height. For example, width 640 with stride 704
            // leaves 64 padding bytes per row outside the crop.
            int rowStride = image.getPlanes()[0].getRowStride();
            byte[] data = new byte[buffer.remaining()];
            // Copies everything from the buffer's current position to its end.
            buffer.get(data, 0, data.length);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false)));
            // decode throws NotFoundException when no code is present, which is the usual no-match
            // case and is caught below.
            Result result = new MultiFormatReader().decode(binaryBitmap);
            // Other barcode formats, and texts with other prefixes, fall through so that the next
            // frame is tried.
            if (result != null && result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
                String text = result.getText();
                if (text != null && (text.startsWith("ws://") || text.startsWith("tcp://"))) {
                    // The flag is set before the UI task is posted, so frames analysed in the
                    // meantime are dropped.
                    qrScanned[0] = true;
                    phoneCameraActivity.currentUrl = text;
                    phoneCameraActivity.runOnUiThread(new androidx.camera.core.processing.TemplateSaveOrScanTask(phoneCameraActivity, statusText, lifecycleHolder, dialog, 3));
                    imageProxy.close();
                    return;
                }
            }
        } catch (NotFoundException ignored) {
        } catch (Exception ex) {
            // Any other error is logged, and scanning carries on with the next frame.
            Log.e("PhoneCameraActivity", "QR scan error", ex);
        }
        imageProxy.close();
    }
}
