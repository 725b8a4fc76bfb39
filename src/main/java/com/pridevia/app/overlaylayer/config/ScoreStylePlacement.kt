package com.pridevia.app.overlaylayer.config

/**
 * 比分样式预设落位规则。
 */
data class ScoreStylePlacement(
    val xScale: Float,
    val yScale: Float,
    val maxWidthScale: Float,
    val heightScale: Float,
    val visible: Boolean = true
)
