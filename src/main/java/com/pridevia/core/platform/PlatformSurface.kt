package com.pridevia.core.platform

import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.Rotation

/**
 * PlatformSurface is the abstract rendering canvas onto which
 * [CompositingLayer]s are composited.
 */
interface PlatformSurface {
    /**
     * Attach an output sink where the compositing surface renders to.
     *
     * @param sink Platform-specific render target.
     */
    fun attachOutputSink(sink: Any?)

    /**
     * Add a compositing layer. Returns an opaque handle that can be used later
     * with [updateRect], [updateLayer], or [removeLayer].
     *
     * @param layer The layer descriptor.
     * @return The handle for this layer instance.
     */
    fun addLayer(layer: CompositingLayer): String

    /**
     * Update a layer's content.
     *
     * @param handle The handle from [addLayer].
     * @param layer The updated layer descriptor.
     */
    fun updateLayer(handle: String, layer: CompositingLayer)

    /**
     * Remove a previously registered compositing layer.
     *
     * @param handle The handle from [addLayer].
     */
    fun removeLayer(handle: String)

    /**
     * Get the current size of the compositing canvas.
     *
     * @return [Pair] of width and height in pixels.
     */
    fun canvasSize(): Pair<Int, Int>

    /**
     * Update a layer's rectangle. No-op by default.
     *
     * @param handle The handle from [addLayer].
     * @param rect The new layer rectangle.
     */
    fun updateRect(handle: String, rect: LayerRect) {
    }

    /**
     * Apply a rotation to a layer. No-op by default.
     *
     * @param handle The handle from [addLayer].
     * @param rotation The rotation state.
     */
    fun rotate(handle: String, rotation: Rotation) {
    }

    /**
     * Subscribe to the surface readiness callback.
     */
    fun onReady(callback: ReadyCallback)

    /**
     * Tear down the surface and free all resources.
     */
    fun release()

    /**
     * Callback invoked with the canvas size once the surface is ready.
     */
    interface ReadyCallback {
        // Width comes first, then height, the same order as canvasSize(). ReadyCallback is a plain
        // interface rather than a fun interface, so Kotlin callers must pass an object expression
        // instead of a lambda.
        fun onReady(width: Int, height: Int)
    }
}
