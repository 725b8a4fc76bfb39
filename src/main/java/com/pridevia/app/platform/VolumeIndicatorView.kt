/*
 * Draws five rounded bars as a level meter and lights the leftmost ones in proportion to a
 * smoothed level. setLevel() clamps the input to 0..1 and requests a frame. Each onDraw eases
 * displayLevel toward level and decays level, so the bars fall back on their own. Frames keep
 * being requested while displayLevel stays above 0.01.
 */
package com.pridevia.app.platform

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 音量指示视图：按级别点亮若干竖条，带平滑过渡与自动衰减。
 */
class VolumeIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barCount = 5
    private var level = 0f         // 音频级别 0~1
    private var displayLevel = 0f  // 显示级别 0~1（含过渡）

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF4CAF50.toInt()
        style = Paint.Style.FILL
    }
    private val paintDim = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF333333.toInt()
        style = Paint.Style.FILL
    }
    
    private val barRect = RectF()
    private val cornerRadius = 4f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 平滑过渡
        displayLevel += (level - displayLevel) * 0.3f
        // 级别如未更新则自动衰减
        if (level > 0) {
            // Without new setLevel calls, level shrinks by 15% per frame, for example 1, then
            // 0.85, then 0.7225.
            level *= 0.85f
        }

        val w = width.toFloat()
        val h = height.toFloat()
        // The bars leave 3px gaps between them: a 100px width gives (100 - 12) / 5 = 17.6px per
        // bar.
        val barWidth = (w - (barCount - 1) * 3f) / barCount
        // Truncates toward zero, so a displayLevel of 0.59 lights two bars.
        val activeBars = (displayLevel * barCount).toInt()

        for (i in 0 until barCount) {
            val x = i * (barWidth + 3f)
            // Heights rise from left to right: bar 0 is 0.44 of the view height and bar 4 fills
            // the whole height.
            val heightFraction = 0.3f + (i + 1) * 0.7f / barCount
            val barHeight = h * heightFraction
            // Each bar is centred vertically.
            val y = (h - barHeight) / 2f

            barRect.set(x, y, x + barWidth, y + barHeight)
            val p = if (i < activeBars) paint else paintDim
            canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, p)
        }

        // 仍有非零级别则继续动画
        if (displayLevel > 0.01f) {
            // Once displayLevel drops to 0.01 or below, the animation stops until setLevel() runs
            // again.
            postInvalidateOnAnimation()
        }
    }

    fun setLevel(value: Float) {
        // Out-of-range input is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        level = value.coerceIn(0f, 1f)
        postInvalidateOnAnimation()
    }

}
