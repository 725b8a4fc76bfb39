/*
 * Holds a target ImageView, an image URL and a decoded bitmap, so a thumbnail can be shown later
 * by running this task.
 */
package com.pridevia.app;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class ImageBitmapRunnable implements Runnable {
    public final int mode;
    public final ImageView imageView;
    public final String imageUrl;
    public final Bitmap bitmap;

    public ImageBitmapRunnable(ImageView imageView, String imageUrl, Bitmap bitmap, int mode) {
        this.mode = mode;
        
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.bitmap = bitmap;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final ImageView imageView = this.imageView;
        final Bitmap bitmap = this.bitmap;
        final String imageUrl = this.imageUrl;
        // Mode 0 shows the bitmap as an image thumbnail, and any other mode shows it as a video
        // thumbnail. All three values pass through unchanged, so null handling is left to the
        // handler.
        switch (mode) {
            case 0: {
                Main5Activity.showImageThumbnail(imageView, imageUrl, bitmap);
                return;
            }
            default: {
                Main5Activity.showVideoThumbnail(imageView, imageUrl, bitmap);
                return;
            }
        }
    }
}
