package com.pridevia.app.overlaylayer.config

/**
 * 计数比分各文本元素的占位比例。
 */
data class ScoreCountPlacement(
    val xScale: Float,
    val yScale: Float = 0.08f,
    val maxWidthScale: Float,
    val heightScale: Float = 0.84f
)
