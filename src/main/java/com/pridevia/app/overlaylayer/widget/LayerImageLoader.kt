/*
 * Loads an image from a content URI on a new background thread, optionally downsampled, and shows
 * it in an ImageView on the main thread. Each load stores a fresh token for its view in a weak
 * map, so only the latest request's result is applied, and only while the view's tag is a
 * LayerConfig or LayerElement. An empty URI cancels any pending request and posts the placeholder
 * instead. A failed decode shows the placeholder.
 */
package com.pridevia.app.overlaylayer.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.config.LayerConfig
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object LayerImageLoader {

    private val mainHandler = Handler(Looper.getMainLooper())

    // Latest request per view; only the result of that request is applied.
    private val requests = WeakHashMap<ImageView, Any>()

    /**
     * A maxSize of zero or less decodes at full size; placeholder is shown whenever the decode
     * yields null.
     */
    fun load(context: Context, target: ImageView, uri: String?, maxSize: Int = 0, placeholder: Drawable? = null) {
        if (uri.isNullOrEmpty()) {
            // Dropping the entry makes any pending load for this view fail isCurrent, so a late
            // result cannot overwrite the placeholder.
            synchronized(requests) { requests.remove(target) }
            mainHandler.post { setDrawableOnView(target, placeholder) }
            return
        }
        // The worker holds the view only weakly, so a slow decode does not keep a discarded view
        // alive.
        val ref = WeakReference(target)
        // A new object per call, compared by identity in isCurrent, so each request has its own
        // token.
        val token = Any()
        synchronized(requests) { requests[target] = token }
        val thread = Thread {
            val bitmap = decode(context, uri, maxSize)
            mainHandler.post { if (isCurrent(ref, token)) setImageIfTagged(ref, bitmap, placeholder) }
        }
        thread.start()
    }

    private fun isCurrent(ref: WeakReference<ImageView>, token: Any): Boolean {
        val t = ref.get() ?: return false
        return synchronized(requests) { requests[t] === token }
    }

    // Only applies the result if the view is still bound to a layer item.
    private fun setImageIfTagged(ref: WeakReference<ImageView>, bitmap: Bitmap?, placeholder: Drawable?) {
        val t = ref.get() ?: return
        if (t.tag is LayerConfig || t.tag is LayerElement) {
            setImage(t, bitmap, placeholder)
        }
    }

    private fun setImage(imageView: ImageView, bitmap: Bitmap?, placeholder: Drawable?) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap)
        } else {
            imageView.setImageDrawable(placeholder)
        }
    }

    fun setDrawableOnView(imageView: ImageView, drawable: Drawable?) {
        setImage(imageView, null, drawable)
    }

    private fun decode(context: Context, uriString: String, maxSize: Int): Bitmap? {
        return try {
            val uri = Uri.parse(uriString)
            val options = BitmapFactory.Options()
            if (maxSize > 0) {
                options.inJustDecodeBounds = true
                // Bounds pass: only outWidth and outHeight are filled, and the stream is consumed,
                // which is why a second stream is opened below.
                openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxSize, maxSize)
                options.inJustDecodeBounds = false
            }
            openStream(context, uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) { null }
    }

    private fun openStream(context: Context, uri: Uri): InputStream? {
        return try { context.contentResolver.openInputStream(uri) } catch (_: Exception) { null }
    }

    private fun calculateSampleSize(w: Int, h: Int, reqW: Int, reqH: Int): Int {
        var s = 1
        if (w <= 0 || h <= 0) return s
        // Doubles s while both halved sides stay at least the requested size, e.g. 4000x3000 with
        // 1000: s=2 passes (2000, 1500), then 3000/4=750 stops it, so s=2.
        while (true) { if (w / (s * 2) >= reqW && h / (s * 2) >= reqH) { s *= 2 } else break }
        return s
    }
}
