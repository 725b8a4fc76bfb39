/*
 * Keeps the ordered list of compositing layers in memory and mirrors adds, removes, updates and
 * rotations onto the Android platform surface. layerMap holds each layer by handle and layerOrder
 * holds the handles in stacking order. Each change rebuilds the layers StateFlow from both, so
 * collectors see layers in layerOrder's order. Map and list writes happen under the instance lock,
 * while most platform calls run outside it; clear is the exception and removes surface layers
 * while holding the lock. The selected handle is a separate flow, set to null when its layer is
 * removed or all layers are cleared.
 */
package com.pridevia.app.data.repository

import com.pridevia.app.platform.AndroidPlatformSurface
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.Rotation
import com.pridevia.core.domain.repository.LayerRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Android-specific implementation of LayerRepository.
 * Uses in-memory storage for layer data.
 *
 * All platform operations (add, remove, rotate) go through
 * AndroidPlatformSurface directly.
 */
@Singleton
class AndroidLayerRepository @Inject constructor(
    private val platformSurface: AndroidPlatformSurface
) : LayerRepository {

    private val _layers = MutableStateFlow<List<CompositingLayer>>(emptyList())
    override val layers: StateFlow<List<CompositingLayer>> = _layers.asStateFlow()

    private val _selectedHandle = MutableStateFlow<String?>(null)
    override val selectedHandle: StateFlow<String?> = _selectedHandle.asStateFlow()

    /**
     * Guarded by synchronized(this) together with layerOrder; a layer appears in layers only when
     * its handle is in both, since buildLayerList skips order entries with no map entry.
     */
    private val layerMap = mutableMapOf<String, CompositingLayer>()
    private val layerOrder = mutableListOf<String>()

    override fun addLayer(layer: CompositingLayer): CompositingLayer {
        val handle = layer.handle
        // Only a non-empty handle already present in the map counts as taken; an empty handle is
        // never treated as taken and goes to the surface unchanged.
        val handleTaken = synchronized(this) {
            handle.isNotEmpty() && handle in layerMap
        }
        val newLayer = if (handleTaken) {
            // Handle already in use — let the platform surface assign a new one
            Timber.w("LayerRepository: handle '$handle' already exists, regenerating")
            layer.copy(handle = "")
        } else {
            layer
        }
        // The handle returned by the surface, not the one passed in, becomes both the map key and
        // the handle of the returned layer.
        val newHandle = platformSurface.addLayer(newLayer)
        val finalLayer = newLayer.copy(handle = newHandle)
        synchronized(this) {
            layerMap[newHandle] = finalLayer
            layerOrder.add(newHandle)
            _layers.value = buildLayerList()
        }
        Timber.d("LayerRepository: added $newHandle (${layer.source::class.simpleName})")
        return finalLayer
    }

    override fun moveLayer(fromIndex: Int, toIndex: Int) {
        synchronized(this) {
            // Out-of-range or equal indices return quietly, without publishing a new list or
            // logging.
            if (fromIndex < 0 || fromIndex >= layerOrder.size) return
            if (toIndex < 0 || toIndex >= layerOrder.size) return
            if (fromIndex == toIndex) return
            // removeAt shifts later items down before the insert, so toIndex is the final
            // position: for order [a,b,c], moving 0 to 2 removes a to give [b,c], then inserts at
            // 2 to give [b,c,a].
            layerOrder.removeAt(fromIndex).also { layerOrder.add(toIndex, it) }
            _layers.value = buildLayerList()
        }
        Timber.d("LayerRepository: moved layer from $fromIndex to $toIndex")
    }

    override fun removeLayer(handle: String) {
        // The surface layer is removed first, outside the lock; the local entries and a matching
        // selection are then dropped even if the handle was never stored.
        platformSurface.removeLayer(handle)
        synchronized(this) {
            layerMap.remove(handle)
            layerOrder.remove(handle)
            _layers.value = buildLayerList()
            if (_selectedHandle.value == handle) {
                _selectedHandle.value = null
            }
        }
        Timber.d("LayerRepository: removed $handle")
    }

    override fun updateLayer(handle: String, layer: CompositingLayer) {
        synchronized(this) {
            // An unknown handle is ignored and never reaches the surface; a known one has its
            // stored layer replaced whole by the layer passed in.
            if (handle !in layerMap) return
            layerMap[handle] = layer
            _layers.value = buildLayerList()
        }
        platformSurface.updateLayer(handle, layer)
    }

    override fun updateLayerGeometry(handle: String, rect: LayerRect, rotation: Rotation) {
        synchronized(this) {
            val layer = layerMap[handle] ?: return
            val updated = layer.copy(rect = rect, rotation = rotation)
            layerMap[handle] = updated
            _layers.value = buildLayerList()
        }
        // Rect and rotation reach the surface as two separate calls, made after the stored copy is
        // updated.
        platformSurface.updateRect(handle, rect)
        platformSurface.rotate(handle, rotation)
    }

    override fun rotateLayer(handle: String) {
        synchronized(this) {
            val layer = layerMap[handle] ?: return
            // next() gives the following rotation step; the value is read back under a second lock
            // so the surface gets what is stored then, and nothing is sent if the layer was
            // removed in between.
            val newRotation = layer.rotation.next()
            layerMap[handle] = layer.copy(rotation = newRotation)
            _layers.value = buildLayerList()
        }
        val currentRotation = synchronized(this) {
            layerMap[handle]?.rotation
        }
        if (currentRotation != null) {
            platformSurface.rotate(handle, currentRotation)
        }
    }

    override fun clear() {
        synchronized(this) {
            // Iterates a copy of the order list and calls the surface while holding the lock, so
            // other repository calls wait until every surface layer is removed.
            for (handle in layerOrder.toList()) {
                platformSurface.removeLayer(handle)
            }
            layerMap.clear()
            layerOrder.clear()
            _layers.value = emptyList()
            _selectedHandle.value = null
        }
        Timber.d("LayerRepository: cleared all layers")
    }

    override fun select(handle: String?) {
        // Sets the selection without checking that the handle belongs to a stored layer.
        _selectedHandle.value = handle
    }

    // ====================================================================
    // INTERNAL HELPERS
    // ====================================================================

    private fun buildLayerList(): List<CompositingLayer> =
        layerOrder.mapNotNull { layerMap[it] }
}
