package com.pridevia.core.domain.repository

import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.Rotation

import kotlinx.coroutines.flow.StateFlow

/**
 * Manages the ordered collection of compositing layers and the selection.
 */
interface LayerRepository {
    /** Current ordered layers. */
    val layers: StateFlow<List<CompositingLayer>>

    /** The currently selected layer id, or null. */
    val selectedHandle: StateFlow<String?>

    /** Add a layer. */
    fun addLayer(layer: CompositingLayer): CompositingLayer

    /** Remove a layer by id. */
    fun removeLayer(id: String)

    /** Set the selected layer. */
    fun select(id: String?)

    /** Replace a layer in-place by id. */
    fun updateLayer(id: String, layer: CompositingLayer)

    /** Update geometry-only fields (rect + rotation) for a layer by id. */
    fun updateLayerGeometry(id: String, rect: LayerRect, rotation: Rotation)

    /** Remove all layers. */
    fun clear()

    /** Move layer from fromIndex to toIndex. */
    fun moveLayer(fromIndex: Int, toIndex: Int)

    /** Rotate a layer. */
    fun rotateLayer(id: String)
}
