/*
 * Draws a small overview of a PoseSmoother: a rounded background, two shaded bands, a centre line,
 * a translucent green box with an outline and an optional red dot. Every position comes from
 * fractions in director, multiplied by the view's width or height. The fields are plain, so
 * setting them does not redraw the view by itself.
 */
package com.pridevia.app.velrevel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import velrevel.glue.PoseSmoother

// ─── 小地图组件 ────────────────────────────────────────────

class MinimapView(
    ctx: Context, attrs: AttributeSet?
) : View(ctx, attrs) {

    private val bgPaint = Paint().apply { color = 0xCC1B1B1B.toInt() }
    private val dimPaint = Paint().apply { color = 0x55FFFFFF.toInt() }
    private val centerLinePaint = Paint().apply { color = Color.parseColor("#FFB300"); strokeWidth = 2f }
    private val vpStrokePaint = Paint().apply {
        color = Color.parseColor("#00E676"); style = Paint.Style.STROKE; strokeWidth = 3f
    }
    private val vpPaint = Paint().apply { color = 0x3300E676 }
    private val markerPaint = Paint().apply { color = Color.parseColor("#FF1744") }
    private val markerRect = RectF()

    @JvmField var director: PoseSmoother? = null
    @JvmField var focusX: Float? = null
    @JvmField var focusY: Float = 0.5f

    override fun onDraw(canvas: Canvas) {
        // Without a director, nothing is drawn, not even the background.
        val d = director ?: return; val w = width.toFloat(); val h = height.toFloat()
        canvas.drawRoundRect(0f, 0f, w, h, 8f, 8f, bgPaint)
        val l = d.left * w; val t = d.top * h
        // Only the bottom is clamped to the view height. Example: w=200, h=100, left=0.25,
        // size=0.5, top=0.1, boxWidth=0.8 gives the box from (50,10) to (150,90).
        val ww = d.size * w; val bottom = (t + d.boxWidth * h).coerceAtMost(h)
        val half = d.span / 2f
        // The band edges come from half of span; span 0.4 gives a band from 0 to 0.7w and another
        // from 0.3w to w.
        canvas.drawRect(0f, 0f, (half + 0.5f) * w, h, dimPaint)
        canvas.drawRect((0.5f - half) * w, 0f, w, h, dimPaint)
        canvas.drawLine(w * 0.5f, 2f, w * 0.5f, h - 2f, centerLinePaint)
        canvas.drawRect(l, t, l + ww, bottom, vpPaint)
        canvas.drawRect(l, t, l + ww, bottom, vpStrokePaint)
        focusX?.let { fx ->
            val mx = d.left + fx * d.size; val my = d.top + focusY * d.boxWidth
            val (nx, ny) = Pair(mx, my)
            val cx = nx * w; val cy = ny * h
            // The dot is 10 pixels across, centred on the focus point.
            markerRect.set(cx - 5f, cy - 5f, cx + 5f, cy + 5f)
            canvas.drawOval(markerRect, markerPaint)
        }
    }
}
