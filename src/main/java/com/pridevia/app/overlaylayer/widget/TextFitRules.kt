/*
 * Works from text measured once at the preferred size and returns a size scaled by how much that
 * measurement overflows; it keeps no state.
 */
package com.pridevia.app.overlaylayer.widget

import kotlin.math.max
import kotlin.math.min

/**
 * Scales [preferredTextSize] down so the measured text fits into the available
 * width and height, never going below [minTextSize].
 */
object TextFitRules {

    fun fittedTextSize(
        preferredTextSize: Float,
        measuredTextWidth: Float,
        measuredTextHeight: Float,
        availableWidth: Float,
        availableHeight: Float,
        minTextSize: Float = 8f
    ): Float {
        // Sizes at or below the minimum come back unchanged, even if the text overflows.
        if (preferredTextSize <= minTextSize) return preferredTextSize

        // A missing measurement or bound gives scale 1, so that axis never shrinks the text.
        val widthScale = if (measuredTextWidth <= 0f || availableWidth <= 0f) {
            1f
        } else {
            availableWidth / measuredTextWidth
        }
        val heightScale = if (measuredTextHeight <= 0f || availableHeight <= 0f) {
            1f
        } else {
            availableHeight / measuredTextHeight
        }

        // Example: preferred 20, text 200 wide in 100: scale 0.5 gives 10, raised to 12 if
        // minTextSize is 12; the result never exceeds the preferred size.
        return max(
            minTextSize,
            min(preferredTextSize, preferredTextSize * min(min(widthScale, heightScale), 1f))
        )
    }
}
