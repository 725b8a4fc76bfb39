package com.pridevia.core.domain.entity

// Composition rect in normalized frame coordinates.
data class LayerRect(
    // Normalized left edge; may lie off-frame within [-2,2].
    val x: Float,
    // Normalized top edge; same range as x.
    val y: Float,
    // Normalized width. Zero is valid.
    val width: Float,
    // Normalized height. Zero is valid.
    val height: Float,
) {
    /**
     * Also runs on copy(). Each value is bounded alone, so x + width may exceed 2.
     */
    init {
        require(x in -2f..2f) { "x out of supported range [-2,2]: $x" }
        require(y in -2f..2f) { "y out of supported range [-2,2]: $y" }
        require(width >= 0f) { "width must be >= 0: $width" }
        require(height >= 0f) { "height must be >= 0: $height" }
    }

    companion object {
        /**
         * The whole frame: origin 0,0, size 1 by 1.
         */
        val FULL = LayerRect(0f, 0f, 1f, 1f)
    }
}
