/*
 * Holds per-sport layout tables and helpers for score overlays. The badminton, baseball and
 * basketball placement functions map an element type to a ScoreStylePlacement, or to null for
 * types that sport does not position. applyPlacement then copies that placement onto a
 * LayerElement. For basketball, syncBasketballCombinedScore folds the two side scores into one
 * combined text element. applyBasketballDefaultMigration rewrites team text sizes, team vertical
 * placement and the visit tag position only when they still equal specific listed values.
 */
package com.pridevia.app.overlaylayer.config

import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import kotlin.math.abs

object ScoreTemplateStyleRules {
    /**
     * Tolerance used by isSameFloat, so a stored float within 0.0001 of a listed value still
     * counts as equal to it.
     */
    private const val FLOAT_EPSILON = 0.0001f
    const val BASKETBALL_SIDE_SCORE_TEXT_SIZE = 66f
    const val BASKETBALL_COMBINED_SCORE_TEXT_SIZE = 78f
    const val BASKETBALL_TEAM_TEXT_SIZE = 85f
    const val SOCCER_TEAM_TEXT_SIZE = 25f

    fun defaultBadmintonScoreMode(): ScoreMode = ScoreMode.MODE_DOUBLE

    /**
     * Returns null for any type this layout does not position, such as TYPE_SCORE_TIME, and
     * applyPlacement then leaves that element unchanged.
     */
    fun badmintonPlacement(type: LayerElementType): ScoreStylePlacement? {
        return when (type) {
            LayerElementType.TYPE_SCORE_TITLE -> ScoreStylePlacement(0f, 0.26f, 0.15f, 0.45f)
            LayerElementType.TYPE_SCORE_MAIN -> ScoreStylePlacement(0.23f, 0.08f, 0.28f, 0.34f)
            LayerElementType.TYPE_SCORE_VISIT -> ScoreStylePlacement(0.23f, 0.61f, 0.28f, 0.34f)
            LayerElementType.TYEP_SCORE_MAIN_TAG -> ScoreStylePlacement(0.19f, 0.08f, 0.03f, 0.18f)
            // The visit tag starts hidden here, as it does in the baseball and basketball layouts.
            LayerElementType.TYEP_SCORE_VISIT_TAG -> ScoreStylePlacement(0.19f, 0.61f, 0.03f, 0.18f, visible = false)
            LayerElementType.TYPE_SCORE_MAIN_SCORE -> ScoreStylePlacement(0.81f, 0.08f, 0.16f, 0.34f)
            LayerElementType.TYPE_SCORE_VISIT_SCORE -> ScoreStylePlacement(0.81f, 0.61f, 0.16f, 0.34f)
            LayerElementType.TYPE_SCORE_MAIN_SCORE_SECOND -> ScoreStylePlacement(0.61f, 0.08f, 0.16f, 0.34f)
            LayerElementType.TYPE_SCORE_VISIT_SCORE_SECOND -> ScoreStylePlacement(0.61f, 0.61f, 0.16f, 0.34f)
            else -> null
        }
    }

    fun baseballPlacement(type: LayerElementType): ScoreStylePlacement? {
        return when (type) {
            LayerElementType.TYPE_SCORE_TITLE -> ScoreStylePlacement(0f, 0.26f, 0.16f, 0.45f)
            LayerElementType.TYPE_SCORE_MAIN -> ScoreStylePlacement(0.295f, 0.05f, 0.28f, 0.34f)
            LayerElementType.TYPE_SCORE_VISIT -> ScoreStylePlacement(0.295f, 0.55f, 0.28f, 0.34f)
            LayerElementType.TYEP_SCORE_MAIN_TAG -> ScoreStylePlacement(0.235f, 0.31f, 0.035f, 0.18f)
            LayerElementType.TYEP_SCORE_VISIT_TAG -> ScoreStylePlacement(0.235f, 0.72f, 0.035f, 0.18f, visible = false)
            LayerElementType.TYPE_SCORE_MAIN_SCORE -> ScoreStylePlacement(0.705f, 0.05f, 0.22f, 0.34f)
            LayerElementType.TYPE_SCORE_VISIT_SCORE -> ScoreStylePlacement(0.705f, 0.55f, 0.22f, 0.34f)
            // Baseball hides both second score elements with an all-zero, invisible placement
            // rather than returning null, so applyPlacement actively hides them.
            LayerElementType.TYPE_SCORE_MAIN_SCORE_SECOND, LayerElementType.TYPE_SCORE_VISIT_SCORE_SECOND -> ScoreStylePlacement(0f, 0f, 0f, 0f, visible = false)
            else -> null
        }
    }

    fun basketballPlacement(type: LayerElementType): ScoreStylePlacement? {
        return when (type) {
            LayerElementType.TYPE_SCORE_TITLE -> ScoreStylePlacement(0.375f, 0.60f, 0.11f, 0.25f)
            LayerElementType.TYPE_SCORE_TIME -> ScoreStylePlacement(0.51f, 0.60f, 0.13f, 0.25f)
            LayerElementType.TYPE_SCORE_MAIN -> ScoreStylePlacement(0.105f, 0.26f, 0.235f, 0.46f)
            LayerElementType.TYPE_SCORE_VISIT -> ScoreStylePlacement(0.690f, 0.26f, 0.235f, 0.46f)
            LayerElementType.TYEP_SCORE_MAIN_TAG -> ScoreStylePlacement(0.03f, 0.26f, 0.07f, 0.44f)
            LayerElementType.TYEP_SCORE_VISIT_TAG -> ScoreStylePlacement(0.90f, 0.26f, 0.07f, 0.44f, visible = false)
            // The combined score is the visible element; the two side scores below start hidden
            // and feed their text into it through syncBasketballCombinedScore.
            LayerElementType.TYPE_SCORE_SCORE -> ScoreStylePlacement(0.370f, 0.02f, 0.25f, 0.48f)
            LayerElementType.TYPE_SCORE_MAIN_SCORE -> ScoreStylePlacement(0.370f, 0.02f, 0.12f, 0.48f, visible = false)
            LayerElementType.TYPE_SCORE_VISIT_SCORE -> ScoreStylePlacement(0.500f, 0.02f, 0.12f, 0.48f, visible = false)
            else -> null
        }
    }

    /**
     * Indexes 0 to 3 give a period label, e.g. 2 gives "第3节"; any other index gives a TO label
     * counted from 4, e.g. 5 gives "TO 2" and -1 gives "TO -4".
     */
    fun basketballTitleLabel(index: Int): String {
        return when (index) {
            in 0..3 -> "第" + (index + 1) + "节"
            else -> "TO " + (index - 3)
        }
    }

    /**
     * A missing side element counts as "0" and an empty scoreSplit falls back to "-", so home
     * "12", visit "9" and no split give "12-9"; the side scores are hidden even when the combined
     * element is absent.
     */
    fun syncBasketballCombinedScore(config: ScoreConfig) {
        val home = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
        val visit = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
        val score = config.getElementByType(LayerElementType.TYPE_SCORE_SCORE) as? LayerTextElement

        val visitScore = visit?.text ?: "0"
        val homeScore = home?.text ?: "0"
        val split = config.scoreSplit.ifEmpty { "-" }
        score?.text = homeScore + split + visitScore

        home?.isVisible = false
        visit?.isVisible = false
    }

    /**
     * A null placement leaves the element untouched; otherwise all four scales and the visibility
     * are overwritten, so a placement with visible = false hides the element.
     */
    fun applyPlacement(element: LayerElement, placement: ScoreStylePlacement?) {
        if (placement == null) {
            return
        }
        element.xScale = placement.xScale
        element.yScale = placement.yScale
        element.maxWidthScale = placement.maxWidthScale
        element.heightScale = placement.heightScale
        element.isVisible = placement.visible
    }

    /**
     * Does nothing for non-basketball configs and changes only values that still match the listed
     * ones, so a user-chosen value such as a 70f team size is kept.
     */
    fun applyBasketballDefaultMigration(config: ScoreConfig) {
        if (config.type != ScoreType.TYPE_BASKETBALL) {
            return
        }

        listOf(LayerElementType.TYPE_SCORE_MAIN, LayerElementType.TYPE_SCORE_VISIT).forEach { type ->
            val layer = config.getElementByType(type) as? LayerTextElement ?: return@forEach
            // A team text size within epsilon of 25, 30, 56, 60, 64 or 76 becomes 85; because 85
            // is not in this list, running the migration again leaves it alone.
            val oldDefaultSizes = listOf(
                SOCCER_TEAM_TEXT_SIZE,
                PREVIOUS_BASKETBALL_TEAM_TEXT_SIZE,
                PREVIOUS_LARGE_BASKETBALL_TEAM_TEXT_SIZE,
                PREVIOUS_CURRENT_BASKETBALL_TEAM_TEXT_SIZE,
                PREVIOUS_BIGGER_BASKETBALL_TEAM_TEXT_SIZE,
                PREVIOUS_LARGER_BASKETBALL_TEAM_TEXT_SIZE,
            )
            if (oldDefaultSizes.any { lastSize -> isSameFloat(layer.textSize, lastSize) }) {
                layer.textSize = BASKETBALL_TEAM_TEXT_SIZE
            }
            // Only the 0.33 and 0.36 pair together triggers the move; a layer matching just one of
            // them keeps both values, and x and width are never touched.
            if (isSameFloat(layer.yScale, 0.33f) && isSameFloat(layer.heightScale, 0.36f)) {
                basketballPlacement(type)?.let {
                    layer.yScale = it.yScale
                    layer.heightScale = it.heightScale
                }
            }
        }

        // Without a visit tag the migration stops here; the tag's xScale is replaced only when it
        // is within epsilon of 0.93, 0.915 or 0.89.
        val tag = config.getElementByType(LayerElementType.TYEP_SCORE_VISIT_TAG) ?: return
        basketballPlacement(LayerElementType.TYEP_SCORE_VISIT_TAG)?.let {
            if (isSameFloat(tag.xScale, OLD_BASKETBALL_VISIT_TAG_X_SCALE) || isSameFloat(tag.xScale, PREVIOUS_BASKETBALL_VISIT_TAG_X_SCALE) || isSameFloat(tag.xScale, PREVIOUS_CURRENT_BASKETBALL_VISIT_TAG_X_SCALE)) {
                tag.xScale = it.xScale
            }
        }
    }

    /**
     * The check is inclusive, e.g. 0.33005 against 0.33 differs by 0.00005 and counts as equal.
     */
    private fun isSameFloat(value: Float, target: Float): Boolean {
        return abs(value - target) <= FLOAT_EPSILON
    }

    private const val PREVIOUS_BASKETBALL_TEAM_Y_SCALE = 0.33f
    private const val PREVIOUS_BASKETBALL_TEAM_HEIGHT_SCALE = 0.36f
    private const val PREVIOUS_BASKETBALL_VISIT_TAG_X_SCALE = 0.915f
    private const val PREVIOUS_CURRENT_BASKETBALL_VISIT_TAG_X_SCALE = 0.89f
    private const val PREVIOUS_BASKETBALL_TEAM_TEXT_SIZE = 30f
    private const val PREVIOUS_LARGE_BASKETBALL_TEAM_TEXT_SIZE = 56f
    private const val PREVIOUS_CURRENT_BASKETBALL_TEAM_TEXT_SIZE = 60f
    private const val PREVIOUS_BIGGER_BASKETBALL_TEAM_TEXT_SIZE = 64f
    private const val PREVIOUS_LARGER_BASKETBALL_TEAM_TEXT_SIZE = 76f
    private const val OLD_BASKETBALL_VISIT_TAG_X_SCALE = 0.93f
}
