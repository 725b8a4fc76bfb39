package com.pridevia.core.domain.entity

// One layer in the in-memory compositing model: a video source with its placement,
// rotation, opacity and visibility.
data class CompositingLayer(
    val handle: String = "",
    val source: VideoSource,
    val rect: LayerRect = LayerRect.FULL,
    val rotation: Rotation = Rotation.R0,
    val alpha: Float = 1f,
    val visible: Boolean = true,
    // True when this layer came from an applied template (vs added in the editor).
    val isTemplate: Boolean = false,
) {
    // Display name taken from the layer's source.
    val name: String get() = source.displayName
}
