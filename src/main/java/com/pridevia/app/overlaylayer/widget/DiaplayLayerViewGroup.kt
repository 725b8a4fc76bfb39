/*
 * Renders a list of layer configs as child views placed by fractional coordinates inside a box
 * that keeps the screen's aspect ratio. Assigning layerConfigs rebuilds every child through
 * resetUi. Each child is tagged with its config or element, and onLayout reads that tag to size
 * and place it. Two main-looper handlers drive updates: a one-second loop rewrites time-formatted
 * text, and a 16 ms loop moves per-config scroll offsets and then requests a layout. Calling
 * release or detaching from the window stops both loops.
 */
package com.pridevia.app.overlaylayer.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerImageElement
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.ImageLayerConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreCountRules
import com.pridevia.app.overlaylayer.config.ScoreLayerTextSizeRules
import com.pridevia.app.overlaylayer.config.ScoreTemplateStyleRules
import com.pridevia.app.overlaylayer.config.ScoreType
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import live.yidaobo.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiaplayLayerViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    companion object {
        private const val REFRESH_INTERVAL_MS = 16L

        /**
         * Formats the current time with the given pattern. SimpleDateFormat throws on an invalid
         * pattern, so any exception falls back to Date.toString().
         */
        fun formatCurrentTime(format: String): String {
            return try {
                SimpleDateFormat(format, Locale.getDefault()).format(Date())
            } catch (e: Exception) {
                Date().toString()
            }
        }
    }

    /**
     * Filled with the wrappers of customer-title image views as they are created, and cleared each
     * time the children are rebuilt.
     */
    private val customerTitleViews = mutableListOf<View_>()
    /**
     * Any assignment, including null or the same list, runs resetUi and rebuilds all children;
     * null leaves the group empty.
     */
    var layerConfigs: List<LayerConfig>? = null
        set(value) {
            field = value
            resetUi()
        }

    private val WHAT_UPDATE_TIME = 1
    /**
     * Each handled tick queues the next one a second later, so a single sent message starts a loop
     * that runs until the message is removed.
     */
    private val timeHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == WHAT_UPDATE_TIME) {
                refreshTimeLayers()
                sendEmptyMessageDelayed(WHAT_UPDATE_TIME, 1000)
            }
        }
    }

    private val scrollHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, so it keeps ticking until scrollRunnable is removed from
     * scrollHandler.
     */
    private val scrollRunnable = object : Runnable {
        override fun run() {
            updateScroll()
            scrollHandler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    /**
     * Scroll offsets in pixels, keyed by config id, added to xScale * width or yScale * height in
     * onLayout. Configs that share an id share one offset.
     */
    private val scrollOffsets: MutableMap<String, Int> = mutableMapOf()

    /**
     * Turns each sub-element of a title config into its own child view: text elements become
     * BobOrientationTextView and image elements become ImageView. These are appended after the
     * parent's image, which addImageLayer put at index 0, so they draw above it.
     */
    private fun addCustomerTitleElements(config: CustomerTitleConfig) {
        for (child in config.elements) {
            if (child is LayerTextElement) {
                val tv = BobOrientationTextView(context)
                tv.textColor = child.textColor
                tv.text = displayTextForCountElement(config, child)
                tv.orientation = if (child.isColume) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                tv.setTag(child)

                // This size is provisional; onLayout sets the final text size for element views on
                // every pass.
                val scale = parentScaleFor(config)
                tv.textSize = child.textSize * scale
                val typeface = if (child.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                tv.typeFace = typeface
                tv.setVisibility(if (child.isVisible) View.VISIBLE else View.GONE)
                tv.setBackgroundColor(child.backgroundColor)
                tv.shouldScroll = child.isScroll
                addView(tv)
            } else if (child is LayerImageElement) {
                var customerImgUrl: String? = null
                var isMainTag = false

                val img = ImageView(context)

                // Only score configs supply custom logos: the main and visit tag elements take
                // their respective logo paths. The main-tag check compares the element's resource
                // id.
                if (config is ScoreConfig) {
                    if (child.type == LayerElementType.TYEP_SCORE_MAIN_TAG) {
                        customerImgUrl = config.mainLogoPath
                    } else if (child.type == LayerElementType.TYEP_SCORE_VISIT_TAG) {
                        customerImgUrl = config.visitLogoPath
                    }
                    isMainTag = child.imageResoureId == R.drawable.icon_team_tag_white
                }

                // A decode that returns null or throws falls back to the element's own drawable,
                // centred rather than stretched.
                if (customerImgUrl != null) {
                    val uri = Uri.parse(customerImgUrl)
                    try {
                        val inputStream = context.contentResolver.openInputStream(uri)
                        val bitmap = BitmapFactory.decodeStream(inputStream)
                        inputStream?.close()
                        if (bitmap != null) {
                            img.setImageBitmap(bitmap)
                            img.scaleType = ImageView.ScaleType.FIT_XY
                        } else {
                            img.setImageResource(child.imageResoureId)
                            img.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                    } catch (_: Exception) {
                        img.setImageResource(child.imageResoureId)
                        img.scaleType = ImageView.ScaleType.FIT_CENTER
                    }
                    img.setVisibility(if (child.isVisible) View.VISIBLE else View.GONE)
                } else if (isMainTag) {
                    img.setImageResource(child.imageResoureId)
                    img.scaleType = ImageView.ScaleType.FIT_CENTER
                    img.setVisibility(if (child.isVisible) View.VISIBLE else View.GONE)
                } else {
                    img.setVisibility(View.GONE)
                }

                // The tint is applied only in the branch above where the view was hidden.
                if (customerImgUrl == null && !isMainTag) {
                    img.setColorFilter(child.tintColor)
                }

                img.setTag(child)
                img.setBackgroundColor(child.backgroundColor)
                customerTitleViews.add(View_(img))
                addView(img)
            }
        }
    }

    /**
     * Thin holder for one view, used as the element type of customerTitleViews.
     */
    class View_(val view: View)

    /**
     * Scans every CustomerTitleConfig for an element with the same id and returns the first match.
     * onLayout calls this for each element child, so a pass costs configs times elements per
     * child.
     */
    private fun findConfig(child: LayerElement): CustomerTitleConfig? {
        val configs = layerConfigs ?: return null
        for (config in configs) {
            if (config is CustomerTitleConfig) {
                for (ce in config.elements) {
                    if (ce.id == child.id) return config
                }
            }
        }
        return null
    }

    /**
     * Inserting at index 0 puts each image layer beneath all existing children, so a later image
     * layer draws under earlier ones. A nonzero localValueId takes precedence over value, and with
     * neither set the view stays blank. The layout params are overridden by the bounds onLayout
     * sets.
     */
    private fun addImageLayer(config: ImageLayerConfig) {
        val img = ImageView(context)
        if (config.localValueId != 0) {
            img.setImageResource(config.localValueId)
        } else if (config.value.isNotEmpty()) {
            LayerImageLoader.load(context, img, config.value, 512)
        }
        img.setAlpha(config.alpha)
        img.setTag(config)

        val iLayoutParams = LayoutParams(config.originalWidth, config.originalHeight)
        addView(img, 0, iLayoutParams)

        // These score adjustments run before resetUi adds the config's elements, so the element
        // views are built from the adjusted config.
        if (config is ScoreConfig) {
            val sc = config
            if (sc.type == ScoreType.TYPE_COUNT) {
                ScoreCountRules.ensureCountValueElement(sc)
            }
            if (sc.type == ScoreType.TYPE_BASKETBALL) {
                ScoreTemplateStyleRules.applyBasketballDefaultMigration(sc)
            }
        }
    }

    private fun displayTextForCountElement(config: CustomerTitleConfig, child: LayerTextElement): String {
        return if (config is ScoreConfig) {
            ScoreCountRules.displayTextForCountElement(config, child)
        } else {
            child.text
        }
    }

    /**
     * Builds a text layer view from the config's color, style, orientation and either its static
     * text or the current time.
     */
    private fun addTextLayer(config: TextLayerConfig) {
        val tv = BobOrientationTextView(context)

        val hsv = FloatArray(3)
        // Only the HSV value channel is replaced, and only for a brightness in (0, 1]. For
        // example, red with brightness 0.5 gives a dark red of about half intensity, with the
        // alpha taken from config.alpha.
        Color.colorToHSV(config.textColor, hsv)

        if (config.brightness > 0 && config.brightness <= 1.0f) {
            hsv[2] = config.brightness
        }
        val color = Color.HSVToColor(config.alpha, hsv)
        tv.textColor = color

        var style = Typeface.NORMAL
        if (config.isBold && config.isItalic) {
            style = Typeface.BOLD_ITALIC
        } else if (config.isBold) {
            style = Typeface.BOLD
        } else if (config.isItalic) {
            style = Typeface.ITALIC
        }

        // An empty family name yields the default family in the requested style.
        val typeface = Typeface.create("", style)
        tv.typeFace = typeface
        tv.orientation = if (config.isColume) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        tv.isUnderLine = config.isUnderLine

        var text = ""
        // A non-empty textFormat marks a time layer: value is ignored and the text is refreshed
        // every second by refreshTimeLayers.
        if (config.textFormat.isEmpty()) {
            text = config.value
        } else {
            text = formatCurrentTime(config.textFormat)
        }
        tv.text = text

        val scale = parentScaleFor(config)

        tv.maxDisplayChars = Integer.MAX_VALUE
        val sizeScale = config.sizeScale
        // Example: textSize 12, sizeScale 1.5 and a parent scale of 0.5 give (12 + 8) * 1.5 * 0.5
        // = 15. onLayout repeats this formula, so both places must change together.
        tv.textSize = (config.textSize + 8) * sizeScale * scale

        tv.setTag(config)
        val relativeParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addView(tv, relativeParams)
    }

    /**
     * Ratio of this view's width to the config's design viewport, with the screen width used when
     * the viewport is not positive. Example: width 540 and viewport 1080 give 0.5. Before layout
     * gives a width, it returns 1.
     */
    private fun parentScaleFor(config: LayerConfig): Float {
        val viewportWidth = if (config.viewPortWidth > 0) config.viewPortWidth else screenWidth
        if (width <= 0 || viewportWidth <= 0) {
            return 1f
        }
        return width.toFloat() / viewportWidth.toFloat()
    }

    /**
     * Rewrites the text of every time-formatted text layer child; other children are left alone.
     */
    private fun refreshTimeLayers() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val tag = child.getTag()
            if (tag is TextLayerConfig) {
                if (tag.textFormat.isNotEmpty() && child is BobOrientationTextView) {
                    child.text = formatCurrentTime(tag.textFormat)
                }
            }
        }
    }

    private fun scrollOffsetOf(config: LayerConfig): Int {
        // A config with no entry yet starts at offset 0.
        return scrollOffsets[config.id] ?: 0
    }

    private fun setScrollOffset(config: LayerConfig, offset: Int) {
        scrollOffsets[config.id] = offset
    }

    override fun onDetachedFromWindow() {
        // Both loops stop here, but reattaching does not restart them until resetUi runs again.
        timeHandler.removeCallbacksAndMessages(null)
        scrollHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    /**
     * Places each tagged child in a way chosen by the kind of its tag. Untagged children are
     * skipped, and nothing is laid out when layerConfigs is null or empty.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return
        val configs = layerConfigs ?: return
        if (configs.isEmpty()) return

        for (i in 0 until childCount) {
            val _child = getChildAt(i)
            val _tag = _child.getTag() ?: continue

            if (_tag is TextLayerConfig) {
                if (_child is BobOrientationTextView) {
                    // The size is recomputed on every pass so it follows changes in the view's
                    // width.
                    _child.textSize = (_tag.textSize + 8) * _tag.sizeScale * parentScaleFor(_tag)
                }
                // A spec of 0 is UNSPECIFIED with size 0, so the child reports its natural size.
                _child.measure(0, 0)
                // Orientation 1 shifts horizontally and 2 vertically. Example: xScale 0.25, width
                // 800 and offset -30 give left = 170.
                val left = if (_tag.scrollOrientation == 1) {
                    (_tag.xScale * width + scrollOffsetOf(_tag)).toInt()
                } else {
                    (_tag.xScale * width).toInt()
                }
                val top = if (_tag.scrollOrientation == 2) {
                    (_tag.yScale * height + scrollOffsetOf(_tag)).toInt()
                } else {
                    (_tag.yScale * height).toInt()
                }
                val right = left + _child.measuredWidth
                val bottom = top + _child.measuredHeight
                _child.layout(left, top, right, bottom)
            } else if (_tag is ImageLayerConfig) {
                val scale = parentScaleFor(_tag)
                val left = if (_tag.scrollOrientation == 1) {
                    (_tag.xScale * width + scrollOffsetOf(_tag)).toInt()
                } else {
                    (_tag.xScale * width).toInt()
                }
                val top = if (_tag.scrollOrientation == 2) {
                    (_tag.yScale * height + scrollOffsetOf(_tag)).toInt()
                } else {
                    (_tag.yScale * height).toInt()
                }
                // Example: originalWidth 200 with sizeScale 1 and scale 0.5 gives a right edge 100
                // px past left.
                val right = left + (_tag.sizeScale * scale * _tag.originalWidth).toInt()
                val bottom = top + (_tag.sizeScale * scale * _tag.originalHeight).toInt()
                _child.layout(left, top, right, bottom)
            } else if (_tag is LayerElement) {
                val config = findConfig(_tag)
                if (config != null) {
                    // For count-type scores, the element's placement and scroll flag are reset by
                    // the rules before its position is read, on every layout pass.
                    val scoreCount = config is ScoreConfig && config.type == ScoreType.TYPE_COUNT
                    if (scoreCount) {
                        ScoreCountRules.applyCountPlacement(_tag)
                        val ct = _tag as? LayerTextElement
                        ct?.let { it.isScroll = ScoreCountRules.shouldScrollCountText() }
                    }
                    val parentLeft = (config.xScale * width).toInt()
                    val parentTop = (config.yScale * height).toInt()
                    val scale = parentScaleFor(config)
                    val scaledWidth = config.sizeScale * scale * config.originalWidth
                    val scaledHeight = config.sizeScale * scale * config.originalHeight
                    // A scale of -1 centres the element inside its parent on that axis.
                    var left = (parentLeft + scaledWidth * _tag.xScale).toInt()
                    var top = (parentTop + scaledHeight * _tag.yScale).toInt()
                    // The render box is a fraction of the parent's scaled box.
                    val renderW = (_tag.maxWidthScale * scaledWidth).toInt()
                    val renderH = (_tag.heightScale * scaledHeight).toInt()
                    // Example: parentLeft 100, scaledWidth 200 and maxWidthScale 0.5 give renderW
                    // 100 and left = 100 + (200 - 100) / 2 = 150.
                    if (_tag.xScale == -1f) left = (parentLeft + (scaledWidth - renderW) / 2).toInt()
                    if (_tag.yScale == -1f) top = (parentTop + (scaledHeight - renderH) / 2).toInt()
                    if (_child is BobOrientationTextView && _tag is LayerTextElement) {
                        _child.text = displayTextForCountElement(config, _tag)
                        if (config is ScoreConfig) {
                            // The desired pixel size comes from the score rules. Count elements
                            // are passed to fitTextSizeInside with their render box, while other
                            // score elements take the size directly.
                            val desiredPx = ScoreLayerTextSizeRules.displayTextSize(config, _tag, _tag.textSize * scale)
                            if (scoreCount) {
                                _child.fitTextSizeInside(
                                    renderW,
                                    renderH,
                                    desiredPx,
                                    0f
                                )
                            } else {
                                _child.textSize = desiredPx
                            }
                        } else {
                            // Unlike addTextLayer, no 8 is added to the element's text size here.
                            val desiredPx = parentScaleFor((config)) * _tag.textSize
                            _child.textSize = desiredPx
                        }
                        _child.gravity = _tag.gravity
                        _child.shouldScroll = _tag.isScroll
                        val typeface = if (_tag.isBold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                        _child.typeFace = typeface
                    }
                    // Element children get these bounds without being measured on this path.
                    _child.layout(left, top, (left + renderW), (top + renderH))
                }
            }
        }
    }

    private val screenHeight: Int
        get() = resources.displayMetrics.heightPixels

    private val screenWidth: Int
        get() = resources.displayMetrics.widthPixels

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val screenW = resources.displayMetrics.widthPixels
        val screenH = resources.displayMetrics.heightPixels
        // The height keeps the screen's aspect ratio. Example: width 540 on a 1080 x 2340 screen
        // gives 540 * 2340 / 1080 = 1170. Multiplying first avoids integer truncation, the height
        // spec is ignored, and children are not measured here.
        val parentHeight = if (screenW > 0) (screenH * parentWidth) / screenW else parentWidth
        setMeasuredDimension(parentWidth, parentHeight)
    }

    /**
     * Rewrites the text of element views from their current configs without rebuilding children,
     * for use after score values change.
     */
    fun refreshScoreElements() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val tag = child.getTag()
            if (tag !is LayerTextElement) continue
            if (child !is BobOrientationTextView) continue
            val config = findConfig(tag)
            if (config != null) {
                child.text = displayTextForCountElement(config, tag)
            }
        }
    }

    /**
     * Stops both loops and drops all children and offsets, but keeps layerConfigs, so resetUi or a
     * new assignment can rebuild.
     */
    fun release() {
        timeHandler.removeMessages(WHAT_UPDATE_TIME)
        timeHandler.removeCallbacksAndMessages(null)
        scrollHandler.removeCallbacks(scrollRunnable)
        scrollHandler.removeCallbacksAndMessages(null)
        removeAllViews()
        customerTitleViews.clear()
        scrollOffsets.clear()
    }

    fun resetUi() {
        // The loops are stopped before the children are removed, so no pending tick runs against a
        // cleared set of children.
        timeHandler.removeMessages(WHAT_UPDATE_TIME)
        scrollHandler.removeCallbacks(scrollRunnable)
        removeAllViews()
        customerTitleViews.clear()
        scrollOffsets.clear()
        var hasScroll = false
        val configs = layerConfigs ?: return

        for (config in configs) {
            // Configs with display off get no view at all, so they also start no loop.
            if (!config.display) continue

            if (config is TextLayerConfig) {
                addTextLayer(config)
                if (config.textFormat.isNotEmpty()) {
                    // One message is sent for each visible time-format text layer.
                    timeHandler.sendEmptyMessageDelayed(WHAT_UPDATE_TIME, 1000)
                }
                if (config.scrollOrientation != 0) hasScroll = true
            } else if (config is ImageLayerConfig) {
                addImageLayer(config)
                // A CustomerTitleConfig is handled as an image layer: its background image is
                // added first, then its elements.
                if (config is CustomerTitleConfig) {
                    addCustomerTitleElements(config)
                }
                if (config.scrollOrientation != 0) hasScroll = true
            }
        }

        // The scroll loop starts only when at least one visible layer has a nonzero
        // scrollOrientation.
        if (hasScroll) {
            scrollHandler.postDelayed(scrollRunnable, REFRESH_INTERVAL_MS)
        }
    }

    /**
     * Advances every layer's offset by 2 px and then requests a layout, so onLayout moves the
     * views. Offsets are updated for any orientation, but onLayout reads them only for
     * orientations 1 and 2. Element children are not scrolled here.
     */
    fun updateScroll() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val tag = child.getTag()
            if (tag == null) continue

            if (tag is TextLayerConfig) {
                child.measure(0, 0)
                val target = scrollOffsetOf(tag) + 2
                // Horizontal text moves left and wraps once its right edge passes 0. Example:
                // width 800, x 200 and a 150 px text wrap at offset -352, when -352 + 200 + 150 <
                // 0; the offset then becomes 600, so left = 800 and the text re-enters from the
                // right.
                if (tag.scrollOrientation == 1) {
                    val offset = scrollOffsetOf(tag)
                    val x = tag.xScale * width
                    val measuredW = child.measuredWidth
                    var nextOffset = offset - 2
                    if (nextOffset + x + measuredW < 0) {
                        nextOffset = (width - x).toInt()
                    }
                    setScrollOffset(tag, nextOffset)
                } else {
                    // Vertical text moves down and, once y plus the offset passes the height,
                    // restarts at top = -measuredHeight, just above the view.
                    if (target + tag.yScale * height > height) {
                        setScrollOffset(tag, -(tag.yScale * height + child.measuredHeight).toInt())
                    } else {
                        setScrollOffset(tag, target)
                    }
                }
            } else if (tag is ImageLayerConfig) {
                child.measure(0, 0)
                val scale = parentScaleFor(tag)
                val target = scrollOffsetOf(tag) + 2
                // Images move right or down instead, and on wrapping restart one scaled image size
                // before the edge, fully outside the view.
                if (tag.scrollOrientation == 1) {
                    if (target + tag.xScale * width > width) {
                        val imgW = tag.originalWidth
                        val x = tag.xScale * width
                        setScrollOffset(tag, -(x + tag.sizeScale * scale * imgW).toInt())
                    } else {
                        setScrollOffset(tag, target)
                    }
                } else {
                    if (target + tag.yScale * height > height) {
                        val imgH = tag.originalHeight
                        val y = tag.yScale * height
                        setScrollOffset(tag, -(y + tag.sizeScale * scale * imgH).toInt())
                    } else {
                        setScrollOffset(tag, target)
                    }
                }
            }
        }
        requestLayout()
    }
}
