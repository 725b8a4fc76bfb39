/*
 * Draws a single string either in one line or one character per row down a column, sizing itself
 * from the text and paint rather than from the parent's measure specs. Setters for the text, font,
 * size and orientation update the shared textPaint, re-measure and ask the parent to lay out
 * again. Horizontal text longer than maxDisplayChars can marquee: after scrollDelay, a
 * ScrollAnimator advances scrollOffset on the main-thread handler, and onDraw shifts the text by
 * that offset, drawing a second copy behind it to close the loop. stopScrolling and detaching
 * cancel those posted tasks.
 */
package com.pridevia.app.overlaylayer.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

class BobOrientationTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Padding in pixels added to each measured width and height, and once per character in the
     * vertical layout.
     */
    private val itemOffset = 8
    var textColor = Color.WHITE
        set(value) {
            field = value
            textPaint.color = value
            postInvalidate()
        }
    var textSize = 50f
        set(value) {
            field = value
            textPaint.textSize = value
            postInvalidate();measureSize()
        }
    /**
     * Lazy, so it is built on first use in initConfig, after every property it reads has been
     * initialised.
     */
    private val textPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            typeface = this@BobOrientationTextView.typeFace
            textSize = this@BobOrientationTextView.textSize
            isUnderlineText = this@BobOrientationTextView.isUnderLine
        }
    }
    private val tRect by lazy { Rect() }
    var text = "TEXT"
        set(value) {
            field = value
            postInvalidate();measureSize()
        }
    var typeFace: Typeface = Typeface.DEFAULT
        set(value) {
            field = value
            textPaint.typeface = value
            postInvalidate();measureSize()
        }
    var isUnderLine = false
        set(value) {
            field = value
            textPaint.isUnderlineText = value;postInvalidate()
        }
    var orientation = 0
        set(value) {
            field = value
            stopScrolling()
            postInvalidate();measureSize()
        }
    private var vItemHeight = 0
    var gravity = Gravity.LEFT
        set(value) {
            field = value;postInvalidate()
        }
    /**
     * Only decides whether scrolling starts, for text longer than this count; measuring and
     * drawing never cut the text to it.
     */
    var maxDisplayChars = 5 // 最多显示的字符数
        set(value) {
            field = value
            measureSize();postInvalidate()
        }
    var scrollSpeed = 2f
    var scrollDelay = 2000L
    var shouldScroll = false
        set(value) {
            field = value
            if (shouldScroll) {
                startScrollingIfNeeded()
            } else {
                stopScrolling()
            }
            postInvalidate()
        }
    /**
     * Internal so that ScrollAnimator can read and advance the scroll state and post on the same
     * handler.
     */
    internal var scrollOffset = 0f
    private var contentWidth = 0f
    internal var textWidth = 0f
    internal var isScrolling = false
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * scrollRunnable is the current ScrollAnimator and pendingStartScrollRunnable is the delayed
     * start; keeping both lets stopScrolling remove exactly those tasks.
     */
    private var scrollRunnable: Runnable? = null
    private var pendingStartScrollRunnable: Runnable? = null

    companion object {
        /** Bodies named by BobOrientationRunnable. */
        @JvmStatic fun runStartScrollingDelayed(view: BobOrientationTextView) = view.onStartScrollingDelayed()
        @JvmStatic fun restartScrollingAnimation(view: BobOrientationTextView) = view.startScrollingAnimation()
    }

    init {
        initConfig()
    }

    private fun initConfig() {
        textPaint.apply {
            color = textColor
            typeface = typeFace
            isUnderlineText = isUnderLine
            textSize = this@BobOrientationTextView.textSize
        }
        startScrollingIfNeeded()
    }

    /**
     * Horizontal size is the full text width plus itemOffset, by 1.2 × the text height plus
     * itemOffset. Vertical size uses the first character's box for every row: a 20 px tall first
     * character in a 3-character string gives (20 × 1.2 + 8) × 3 = 96 px high.
     */
    private fun measureSize() {
        if (orientation == 0) {
            val rect = Rect()
            textPaint.getTextBounds(text, 0, text.length, rect)
            val textHeight = rect.height()
            var vWidth = textPaint.measureText(text) + itemOffset
            val vHeight = (textHeight * 1.2f + itemOffset).toInt()
            setMeasuredDimension(vWidth.toInt(), vHeight)
        } else if (text.isEmpty()) {
            setMeasuredDimension(0, 0)
        } else {
            val rect = Rect()
            textPaint.getTextBounds(text, 0, 1, rect)
            val textWidth = rect.width()
            val textHeight = rect.height()
            var vWidth = textWidth + itemOffset
            var vHeight = (textHeight * 1.2f + itemOffset) * text.length
            setMeasuredDimension(vWidth.toInt(), vHeight.toInt())
        }
        (parent as? ViewGroup)?.requestLayout()
    }

    private fun measuredWidth(): Int = getMeasuredWidth()


    private fun onStartScrollingDelayed() {
        pendingStartScrollRunnable = null
        // The conditions are checked again because orientation, text or shouldScroll may have
        // changed during the delay.
        if (shouldScroll && orientation == 0 && text.length > maxDisplayChars) {
            isScrolling = true
            startScrollingAnimation()
        }
    }

    fun fitTextSizeInside(
        maxWidth: Int,
        maxHeight: Int,
        initialSize: Float,
        minSize: Float = 8f
    ) {
        // With no text or no room, the preferred size is applied unchanged.
        if (text.isEmpty() || maxWidth <= 0 || maxHeight <= 0) {
            textSize = initialSize
            return
        }

        // The paint is set to the preferred size first, so the widths and heights passed to
        // TextFitRules are measured at that size.
        textPaint.textSize = initialSize
        val bounds = Rect()
        if (orientation == 0) {
            textPaint.getTextBounds(text, 0, text.length, bounds)
            textSize = TextFitRules.fittedTextSize(
                preferredTextSize = initialSize,
                measuredTextWidth = textPaint.measureText(text),
                measuredTextHeight = bounds.height().toFloat(),
                availableWidth = (maxWidth - itemOffset).toFloat(),
                availableHeight = (maxHeight - itemOffset).toFloat(),
                minTextSize = minSize,
            )
        } else {
            // Vertical height is estimated as 1.2 × the first character's height plus itemOffset,
            // per character, matching measureSize().
            textPaint.getTextBounds(text, 0, 1, bounds)
            // Available height subtracts itemOffset once per character and is floored at 1, so a
            // short box never gives zero or negative room.
            textSize = TextFitRules.fittedTextSize(
                preferredTextSize = initialSize,
                measuredTextWidth = bounds.width().toFloat(),
                measuredTextHeight = bounds.height() * 1.2f * text.length,
                availableWidth = (maxWidth - itemOffset).toFloat(),
                availableHeight = (maxHeight - itemOffset * text.length).coerceAtLeast(1).toFloat(),
                minTextSize = minSize,
            )
        }
    }


    /**
     * Returns the distance from the vertical centre of the font box to the baseline, so height / 2
     * plus this value centres the glyphs: with top −40 and bottom 10 it gives 25 − 10 = 15.
     */
    private fun paintDistance(paint: Paint): Float {
        val fontMetrics = paint.fontMetrics
        return (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom
    }


    private fun startScrollingIfNeeded() {
        // The pending-runnable check keeps repeated setter calls from queuing more than one
        // delayed start.
        if (orientation == 0 && shouldScroll && text.length > maxDisplayChars && !isScrolling && pendingStartScrollRunnable == null) {
            val runnable = Runnable { onStartScrollingDelayed() }
            pendingStartScrollRunnable = runnable
            handler.postDelayed(runnable, scrollDelay)
        }
    }

    internal fun startScrollingAnimation() {
        val r = ScrollAnimator(this)
        scrollRunnable = r
        handler.post(r)
    }

    private fun stopScrolling() {
        isScrolling = false
        scrollOffset = 0f
        // 移除所有延迟的任务
        pendingStartScrollRunnable?.let {
            handler.removeCallbacks(it)
        }
        pendingStartScrollRunnable = null
        scrollRunnable?.let {
            handler.removeCallbacks(it)
        }
        scrollRunnable = null

    }

    /**
     * removeCallbacksAndMessages also clears the delayed restart that ScrollAnimator posts as an
     * anonymous lambda, which stopScrolling holds no reference to.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopScrolling()
        handler.removeCallbacksAndMessages(null)
    }


    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (text.isEmpty()) return

        if (orientation == 0) {
            val rect = tRect
            textPaint.getTextBounds(text, 0, text.length, rect)
            textWidth = textPaint.measureText(text)
            contentWidth = textWidth

            var startX = 0f
            val baseY = height / 2f + paintDistance(textPaint)

            // While scrolling, LEFT moves the text left from x = 0 and CENTER moves it in from the
            // right edge; RIGHT ignores scrollOffset and stays pinned to the right.
            when (gravity) {
                Gravity.LEFT -> {
                    startX = if (shouldScroll && isScrolling) {
                        -scrollOffset
                    } else {
                        0f
                    }
                }

                Gravity.CENTER -> {
                    startX = if (shouldScroll && isScrolling) {
                        width - scrollOffset
                    } else {
                        (width - rect.width()) / 2f
                    }
                }

                Gravity.RIGHT -> {
                    startX = width - rect.width() - itemOffset / 2f
                }
            }

            if (shouldScroll && isScrolling) {
                // 绘制主文本
                canvas.drawText(text, startX, baseY, textPaint)

                // 如果需要循环，在末尾绘制第二份文本
                if (textWidth + startX < width) {
                    // When the first copy ends inside the view, a second copy follows 50 px after
                    // it, the same gap ScrollAnimator waits for before resetting the offset.
                    canvas.drawText(text, startX + textWidth + 50f, baseY, textPaint)
                }
            } else {
                canvas.drawText(text, startX, baseY, textPaint)
            }
        } else {
            // Rows split the measured height evenly by integer division. Each character is centred
            // horizontally on its own bounds, and its baseline sits half the spare row height
            // above the row's bottom: a 32 px row and a 20 px glyph give baselines at 26, 58 and
            // 90.
            vItemHeight = measuredHeight / text.length
            for (i in text.toCharArray().indices) {
                textPaint.getTextBounds(text, i, i + 1, tRect)
                canvas.drawText(
                    text.toCharArray(),
                    i,
                    1,
                    (measuredWidth - tRect.width()) / 2f,
                    (vItemHeight - (vItemHeight - tRect.height()) / 2 + i * vItemHeight).toFloat(),
                    textPaint
                )
            }
        }
    }

    /**
     * The measure specs are ignored; measureSize sets the dimension from the text alone.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureSize()
    }
}
