/*
 * Pure rules for the count kind of score, where the main-score element holds a number and the
 * visit element holds its unit. Callers use these helpers to pick default texts, advance the timer
 * one second at a time, step the counted value, and lay out the title, value, unit and time
 * elements. In count mode the value and unit are drawn as one string in the unit element, so the
 * value element renders empty.
 */
package com.pridevia.app.overlaylayer.config

import android.graphics.Color
import android.view.Gravity
import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 计数比分的纯业务规则。
 */
object ScoreCountRules {
    /**
     * Count-mode text is never drawn smaller than 65% of the frame's preferred text size.
     */
    private const val COUNT_DISPLAY_TEXT_SCALE = 0.65f
    const val COUNT_TEXT_SIZE = 36f

    fun defaultMainTeamText(scoreType: ScoreType): String {
        return if (scoreType == ScoreType.TYPE_COUNT) "标题" else "A队"
    }

    fun defaultVisitTeamText(scoreType: ScoreType): String {
        return if (scoreType == ScoreType.TYPE_COUNT) "单位" else "B队"
    }

    /**
     * For example, element size 36 and frame size 80 give max(36, 52) = 52.
     */
    fun countDisplayTextSize(element: LayerTextElement, preferredFrameTextSize: Float): Float {
        return max(element.textSize, preferredFrameTextSize * COUNT_DISPLAY_TEXT_SCALE)
    }

    fun shouldShowScoreControls(scoreType: ScoreType): Boolean {
        return scoreType != ScoreType.TYPE_COUNT
    }

    fun startButtonText(isRunning: Boolean): String {
        return if (isRunning) "结束" else "开始"
    }

    /**
     * Descending shows the remaining keepTime while it is positive, otherwise the full
     * countDownTime; ascending and none show elapsed keepTime. For example, DESC with keepTime 0
     * and countDownTime 60000 shows 60000.
     */
    fun displayTimeMillis(config: ScoreConfig): Long {
        return when (config.countDownType) {
            CountDownType.TYPE_DESC -> if (config.keepTime > 0) config.keepTime else config.countDownTime
            CountDownType.TYPE_ASC, CountDownType.TYPE_NONE -> config.keepTime
        }
    }

    /**
     * One-second tick, with a negative current first treated as 0. In count mode DESC steps down
     * to a floor of 0 and any other type steps up with no cap. Otherwise ASC with maxTime ≤ 0 has
     * no cap, and every other case is capped at maxTime: current 59500, max 60000 gives 60000.
     */
    fun nextKeepTime(
        current: Long,
        maxTime: Long,
        countDownType: CountDownType,
        isCountMode: Boolean
    ): Long {
        val safeCurrent = max(0L, current)
        return if (isCountMode) {
            if (countDownType == CountDownType.TYPE_DESC) {
                max(0L, safeCurrent - 1000)
            } else {
                safeCurrent + 1000
            }
        } else {
            if (countDownType == CountDownType.TYPE_ASC && maxTime <= 0) {
                safeCurrent + 1000
            } else {
                min(maxTime, safeCurrent + 1000)
            }
        }
    }

    /**
     * Both fields take the chosen time, so the display restarts from it; negative input becomes 0.
     */
    fun applySelectedCountTime(config: ScoreConfig, millis: Long) {
        val safeMillis = max(0L, millis)
        config.countDownTime = safeMillis
        config.keepTime = safeMillis
    }

    /**
     * The value falls back to "0" when the element is missing or blank, and the unit is appended
     * with no separator: "12" and "kg" give "12kg".
     */
    fun countValueUnitText(config: ScoreConfig): String {
        val valueText = (config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement)
            ?.text
            .orEmpty()
            .ifBlank { "0" }
        val unitText = (config.getElementByType(LayerElementType.TYPE_SCORE_VISIT) as? LayerTextElement)
            ?.text
            .orEmpty()
        return valueText + unitText
    }

    fun popupScoreText(mainScore: String, visitScore: String, scoreType: ScoreType): String {
        return if (scoreType == ScoreType.TYPE_COUNT) {
            ""
        } else {
            "$mainScore-$visitScore"
        }
    }

    /**
     * minUnit snaps to a step of 0.01, 0.1 or 1, non-numeric text counts as 0, and the result is
     * floored at 0. With step 1 the result is truncated: "2.7" plus 1 gives 3.7, shown as "3".
     * With minUnit 0.1, "1.5" and delta -2 give "1.3".
     */
    fun nextCountValue(current: String, delta: Int, minUnit: Float = 1f): String {
        val currentValue = current.toFloatOrNull() ?: 0f
        val stepUnit = when {
            minUnit <= 0.01f -> 0.01f
            minUnit <= 0.1f -> 0.1f
            else -> 1f
        }
        val result = max(0f, currentValue + delta * stepUnit)
        return when {
            stepUnit >= 1f -> result.toInt().toString()
            stepUnit >= 0.1f -> String.format(Locale.US, "%.1f", result)
            else -> String.format(Locale.US, "%.2f", result)
        }
    }

    /**
     * Zero width, since the value element renders empty and its number is shown in the unit
     * element.
     */
    fun countValuePlacement(): ScoreCountPlacement {
        return ScoreCountPlacement(
            xScale  = 0.560F,
            maxWidthScale  = 0.0f
        )
    }

    fun countUnitPlacement(): ScoreCountPlacement {
        return ScoreCountPlacement(
            xScale  = 0.560F,
            maxWidthScale  = 0.215f
        )
    }

    fun countTitlePlacement(): ScoreCountPlacement {
        return ScoreCountPlacement(
            xScale  = 0.0f,
            maxWidthScale  = 0.58F
        )
    }

    fun countTimePlacement(): ScoreCountPlacement {
        return ScoreCountPlacement(
            xScale  = 0.775f,
            maxWidthScale  = 0.205f
        )
    }

    /**
     * Element types outside these four get null and are left untouched by applyCountPlacement.
     */
    fun placementForCountElement(type: LayerElementType): ScoreCountPlacement? {
        return when (type) {
            LayerElementType.TYPE_SCORE_MAIN -> countTitlePlacement()
            LayerElementType.TYPE_SCORE_MAIN_SCORE -> countValuePlacement()
            LayerElementType.TYPE_SCORE_VISIT -> countUnitPlacement()
            LayerElementType.TYPE_SCORE_TIME -> countTimePlacement()
            else -> null
        }
    }

    /**
     * This overwrites any earlier position, and text elements are also reset to size 36 and
     * centred.
     */
    fun applyCountPlacement(element: LayerElement) {
        val placement = placementForCountElement(element.type) ?: return
        element.xScale = placement.xScale
        element.yScale = placement.yScale
        element.maxWidthScale = placement.maxWidthScale
        element.heightScale = placement.heightScale
        if (element is LayerTextElement) {
            element.textSize = COUNT_TEXT_SIZE
            element.gravity = gravityForCountElement()
        }
    }

    /**
     * A null or non-count config returns the raw text.
     */
    fun displayTextForCountElement(config: ScoreConfig?, element: LayerTextElement): String {
        if (config?.type != ScoreType.TYPE_COUNT) return element.text
        return when (element.type) {
            LayerElementType.TYPE_SCORE_MAIN_SCORE -> ""
            LayerElementType.TYPE_SCORE_VISIT -> countValueUnitText(config)
            else -> element.text
        }
    }

    fun shouldScrollCountText(): Boolean {
        return false
    }

    fun gravityForCountElement(): Int {
        return Gravity.CENTER
    }

    /**
     * An existing value element gets its placement reapplied. Otherwise a new one is built with id
     * 4 and text "0" and registered through addOrUpdateElement.
     */
    fun ensureCountValueElement(config: ScoreConfig): LayerTextElement {
        val valueElement = (config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement)
        return if (valueElement == null) {
            LayerTextElement().apply {
                id = 4
                text = "0"
                textSize = COUNT_TEXT_SIZE
                textColor = Color.WHITE
                gravity = gravityForCountElement()
                type = LayerElementType.TYPE_SCORE_MAIN_SCORE
                applyCountPlacement(this)
            }.also { config.addOrUpdateElement(it) }
        } else {
            applyCountPlacement(valueElement)
            valueElement
        }
    }
}
