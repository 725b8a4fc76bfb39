/*
 * Shows a dialog for adjusting a live score overlay described by a ScoreConfig, and reads and
 * writes that config's layer text elements directly. On creation it reads the team names, scores
 * and title from the config and shows or hides controls according to the score type and countdown
 * settings. It then keeps the two scores in local strings that the buttons update. Every score
 * change goes through doAdjust or the reset handler, which refresh the views, write the strings
 * back into the config and then call onChange. Timer start, stop and state come from the three
 * lambdas passed in, so the dialog holds no timer of its own.
 */
package com.pridevia.app.overlaylayer.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CountDownType
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreCountRules
import com.pridevia.app.overlaylayer.config.ScoreTemplateStyleRules
import com.pridevia.app.overlaylayer.config.ScoreType
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer
import live.yidaobo.app.R
import java.util.Locale

/**
 * The timer callbacks default to no-ops and to a timer that never runs, so a caller passing only
 * config and onChange gets a start button that calls nothing and always shows the not-running
 * label.
 */
class ScoreAdjustDialog(
    context: Context,
    private val config: ScoreConfig,
    private val onChange: () -> Unit,
    private val onStartKeepTime: () -> Unit = {},
    private val onStopKeepTime: () -> Unit = {},
    private val isKeepTimeRunning: () -> Boolean = { false }
) : Dialog(context) {

    private fun formatDouble(v: Double): String = "%.1f".format(Locale.US, v)

    // Returns the (main, visit) score strings for the config's type. The fallback when an element
    // is missing depends on the type: "0" for count, "0.0" for scoreboard, "0.00kg" for GoFish.
    // The count type has no visit score, so its second value is always "0".
    private fun readScoresFromConfig(): Pair<String, String> {
        return if (config.type == ScoreType.TYPE_COUNT) {
            val el = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            Pair(el?.text ?: "0", "0")
        } else if (config.type == ScoreType.TYPE_SCOREBOARD) {
            val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
            Pair(elA?.text ?: "0.0", elV?.text ?: "0.0")
        } else if (config.type == ScoreType.TYPE_GOFISH) {
            val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
            Pair(elA?.text ?: "0.00kg", elV?.text ?: "0.00kg")
        } else {
            val elS = config.getElementByType(LayerElementType.TYPE_SCORE_SCORE) as? LayerTextElement
            if (elS != null) {
                // An empty scoreSplit falls back to "-". writeScoresToConfig uses the same rule,
                // so the combined text round-trips.
                val split = if (config.scoreSplit.isEmpty()) "-" else config.scoreSplit
                // A combined text "3:2" with scoreSplit ":" gives ("3", "2"). A text with no
                // separator, such as "5", gives ("5", "0"). Parts after the second one are
                // ignored.
                val parts = elS.text.split(*arrayOf(split))
                Pair(parts.getOrNull(0) ?: "0", parts.getOrNull(1) ?: "0")
            } else {
                val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
                val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
                Pair(elA?.text ?: "0", elV?.text ?: "0")
            }
        }
    }

    // When aOverride is given, it shows the caller's in-memory values instead of re-reading the
    // config. A null vOverride then shows "0".
    private fun updateScoreDisplay(tvA: TextView, tvV: TextView, isCount: Boolean, aOverride: String? = null, vOverride: String? = null) {
        val scores = if (aOverride != null) Pair(aOverride, vOverride ?: "0") else readScoresFromConfig()
        tvA.text = scores.first
        // Count mode leaves the visit value view untouched, because onCreate hides it.
        if (!isCount) tvV.text = scores.second
    }

    // Reads isKeepTimeRunning at call time, so it has to be called after any start, stop or reset
    // to keep the label in step.
    private fun updateStartButtonText(startBtn: Button) {
        startBtn.text = if (isKeepTimeRunning()) "停止" else "开始"
    }

    // The inverse of readScoresFromConfig. The combined element gets, e.g., "3" + "-" + "2" =
    // "3-2", and separate elements get each side's string as is.
    private fun writeScoresToConfig(scoreA: String, scoreV: String) {
        if (config.type == ScoreType.TYPE_COUNT) {
            val el = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            el?.text = scoreA
        } else if (config.type == ScoreType.TYPE_SCOREBOARD) {
            val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            elA?.text = scoreA
            val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
            elV?.text = scoreV
        } else if (config.type == ScoreType.TYPE_GOFISH) {
            val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
            elA?.text = scoreA
            val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
            elV?.text = scoreV
        } else {
            val elS = config.getElementByType(LayerElementType.TYPE_SCORE_SCORE) as? LayerTextElement
            if (elS != null) {
                val split = if (config.scoreSplit.isEmpty()) "-" else config.scoreSplit
                elS.text = scoreA + split + scoreV
            } else {
                val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement
                elA?.text = scoreA
                val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement
                elV?.text = scoreV
            }
            // Basketball writes the separate main and visit elements even when the combined
            // element exists. It calls the style sync only after every text is set, so the sync
            // sees the new values.
            if (config.type == ScoreType.TYPE_BASKETBALL) {
                (config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE) as? LayerTextElement)?.text = scoreA
                (config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE) as? LayerTextElement)?.text = scoreV
                ScoreTemplateStyleRules.syncBasketballCombinedScore(config)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_overlay_score_adjust)
        // Width is four fifths of the screen in pixels, e.g. 1080 gives 864, and height wraps the
        // content.
        window?.setLayout(context.resources.displayMetrics.widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Bind views
        val tvAName = findViewById<TextView>(R.id.ol_score_main_name)
        val tvVName = findViewById<TextView>(R.id.ol_score_visit_name)
        val tvAVal = findViewById<TextView>(R.id.ol_score_main_value)
        val tvVVal = findViewById<TextView>(R.id.ol_score_visit_value)
        val tvSectionLabel = findViewById<TextView>(R.id.ol_score_main_label)
        val startBtn = findViewById<Button>(R.id.ol_score_start)
        val titleBtn = findViewById<Button>(R.id.ol_score_title_btn)
        val resetBtn = findViewById<Button>(R.id.ol_score_reset)

        // Load config team elements
        val elA = config.getElementByType(LayerElementType.TYPE_SCORE_MAIN) as? LayerTextElement
        val elV = config.getElementByType(LayerElementType.TYPE_SCORE_VISIT) as? LayerTextElement
        // Without team name elements, the views show fixed default names.
        tvAName.text = elA?.text ?: "A队"
        tvVName.text = elV?.text ?: "B队"

        // Setup Label
        val typeName = when(config.countDownType) {
            CountDownType.TYPE_ASC -> "正计时"
            CountDownType.TYPE_DESC -> "倒计时"
            CountDownType.TYPE_NONE -> "无计时"
        }
        // Builds the label as the config name, then the timing label, then a suffix only when
        // isDoubleScore is set, joined by "·".
        tvSectionLabel.text = "${config.name}·" + typeName + if (config.isDoubleScore) "·双分" else ""

        val isCount = config.type == ScoreType.TYPE_COUNT
        val isScoreboard = config.type == ScoreType.TYPE_SCOREBOARD
        val isBasketball = config.type == ScoreType.TYPE_BASKETBALL
        val isSoccer = config.type == ScoreType.TYPE_SOCCER
        val isGoFish = config.type == ScoreType.TYPE_GOFISH
        val isTennis = config.type == ScoreType.TYPE_TENNIS

        // Visibility for teams
        if (isCount) {
            tvVName.visibility = View.GONE
            tvVVal.visibility = View.GONE
            findViewById<View>(R.id.ol_score_visit_minus).visibility = View.GONE
            findViewById<View>(R.id.ol_score_visit_plus).visibility = View.GONE
        }
        // Scoreboard whole-step buttons show one decimal place to match its scores. Both types
        // also show the fractional-step button rows.
        if (isScoreboard || isGoFish) {
            (findViewById<View>(R.id.ol_score_main_minus) as? Button)?.text  = if (isScoreboard) "-1.0" else "-1"
            (findViewById<View>(R.id.ol_score_main_plus) as? Button)?.text   = if (isScoreboard) "+1.0" else "+1"
            (findViewById<View>(R.id.ol_score_visit_minus) as? Button)?.text = if (isScoreboard) "-1.0" else "-1"
            (findViewById<View>(R.id.ol_score_visit_plus) as? Button)?.text  = if (isScoreboard) "+1.0" else "+1"
            findViewById<View>(R.id.ol_score_main_float_buttons).visibility = View.VISIBLE
            findViewById<View>(R.id.ol_score_visit_float_buttons).visibility = View.VISIBLE
        }

        // Show second sets of +2,+3 for basketball OR double score mode
        if (isBasketball || config.isDoubleScore) {
            (findViewById<View>(R.id.ol_score_main_plus2)).apply { visibility = View.VISIBLE; (parent as? View)?.visibility = View.VISIBLE }
            findViewById<View>(R.id.ol_score_main_plus3).visibility = View.VISIBLE
            (findViewById<View>(R.id.ol_score_visit_plus2)).apply { visibility = View.VISIBLE; (parent as? View)?.visibility = View.VISIBLE }
            findViewById<View>(R.id.ol_score_visit_plus3).visibility = View.VISIBLE
        }

        // Title cycling
        val elTitle = config.getElementByType(LayerElementType.TYPE_SCORE_TITLE) as? LayerTextElement
        val titles = config.titleDatas
        // The title button needs a non-empty title list and a title element, and it is never shown
        // for the count type.
        if (titles != null && titles.isNotEmpty() && elTitle != null && !isCount) {
            titleBtn.visibility = View.VISIBLE
            titleBtn.text = elTitle.text
            titleBtn.setOnClickListener {
                // If the current title is not in the list, indexOf returns -1 and the next index
                // is 0. With 3 titles, index 2 wraps to 0.
                val nextIndex = (titles.indexOf(elTitle.text) + 1) % titles.size
                elTitle.text = titles[nextIndex]
                // titleIndex is kept equal to the shown title's position so the config stays
                // consistent with the element text.
                config.titleIndex = nextIndex
                titleBtn.text = elTitle.text
                onChange()
            }
        } else { titleBtn.visibility = View.GONE }

        if (config.isCountDown && config.countDownType != CountDownType.TYPE_NONE) {
            startBtn.visibility = View.VISIBLE
            updateStartButtonText(startBtn)
            // Each click toggles through the callbacks and then re-reads the running state for the
            // label, so the label reflects what the callbacks actually did.
            startBtn.setOnClickListener {
                if (isKeepTimeRunning()) {
                    onStopKeepTime()
                } else {
                    onStartKeepTime()
                }
                updateStartButtonText(startBtn)
            }
        } else { startBtn.visibility = View.GONE }

        // The injury-time button appears only for soccer with an active countdown and
        // injuryTimeEnable set. Otherwise it is hidden.
        if (isSoccer && config.isCountDown && config.countDownType != CountDownType.TYPE_NONE && config.injuryTimeEnable) {
            val injuryBtn = findViewById<Button>(R.id.ol_score_injury_time)
            injuryBtn.visibility = View.VISIBLE
            injuryBtn.text = if (config.isInjuryTime) "补时中" else "补时"
            // Kind 2 matches the companion's onAdjustButtonClick, which the documentation there
            // ties to this button.
            injuryBtn.setOnClickListener(com.pridevia.app.ScreenActionListener(this, injuryBtn, startBtn, 2))
        } else { findViewById<View>(R.id.ol_score_injury_time).visibility = View.GONE }

        // Initial Score Values
        val initialScores = readScoresFromConfig()
        var aVal: String = initialScores.first
        var vVal: String = initialScores.second

        // Initialize display
        updateScoreDisplay(tvAVal, tvVVal, isCount)

        // Extra set scores for tennis
        val tvA2 = findViewById<TextView>(R.id.ol_score_main_value_second)
        val tvV2 = findViewById<TextView>(R.id.ol_score_visit_value_second)
        val tvA3 = findViewById<TextView>(R.id.ol_score_main_value_third)
        val tvV3 = findViewById<TextView>(R.id.ol_score_visit_value_third)
        // Tennis second- and third-set scores are only displayed. No handler in this dialog
        // changes them.
        if (isTennis) {
            tvA2.visibility = View.VISIBLE
            tvV2.visibility = View.VISIBLE
            tvA3.visibility = View.VISIBLE
            tvV3.visibility = View.VISIBLE
            val a2 = (config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE_SECOND) as? LayerTextElement)?.text ?: "0"
            val v2 = (config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE_SECOND) as? LayerTextElement)?.text ?: "0"
            val a3 = (config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE_THIRD) as? LayerTextElement)?.text ?: "0"
            val v3 = (config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE_THIRD) as? LayerTextElement)?.text ?: "0"
            tvA2.text = a2
            tvV2.text = v2
            tvA3.text = a3
            tvV3.text = v3
        }

        // Applies a step to one side: decimal scores change by dDelta, counted scores by delta
        fun doAdjust(isA: Boolean, delta: Int, isDouble: Boolean = false, dDelta: Double = 0.0) {
            if (isDouble || isScoreboard || isGoFish) {
                var str = if (isA) aVal else vVal
                // GoFish scores carry a unit suffix, so everything but digits and dots is stripped
                // first: "1.50kg" becomes "1.50". A string that still fails to parse counts as
                // 0.0.
                if (isGoFish) str = str.replace(Regex("[^0-9.]"), "") // 去掉"千克"等文字
                val current = str.toDoubleOrNull() ?: 0.0
                var next = current + dDelta
                // Scores never go below zero: "0.5" minus 1.0 gives -0.5, which is clamped to 0.0
                // and shown as "0.0".
                if (next < 0) next = 0.0
                // GoFish keeps two decimals plus config.unit: 1.50 + 1.0 gives "2.50" followed by
                // the unit. Other types get one decimal through formatDouble.
                val r = if (isGoFish) "%.2f".format(Locale.US, next) + config.unit else formatDouble(next)
                if (isA) aVal = r else vVal = r
            } else {
                if (isA) aVal = ScoreCountRules.nextCountValue(aVal, delta, config.minUnit)
                else vVal = ScoreCountRules.nextCountValue(vVal, delta, config.minUnit)
            }
            // The display is refreshed first, then the config is written, then onChange is called,
            // so listeners see the updated elements.
            updateScoreDisplay(tvAVal, tvVVal, isCount, aVal, vVal)
            writeScoresToConfig(aVal, vVal)
            onChange()
        }

        // Score Buttons
        findViewById<View>(R.id.ol_score_main_minus).setOnClickListener {
            // Scoreboard and GoFish take a -1.0 decimal step. Every other type takes the counted
            // -1 step.
            doAdjust(true, -1, isScoreboard || isGoFish, -1.0)
        }

        findViewById<View>(R.id.ol_score_main_plus).setOnClickListener {
            doAdjust(true, 1, isScoreboard || isGoFish, 1.0)
        }

        // Multi-Score Buttons
        findViewById<View>(R.id.ol_score_main_plus2).setOnClickListener {
            // The +2 and +3 buttons pass no decimal step, so for scoreboard or GoFish they add
            // 0.0.
            doAdjust(true, 2)
        }

        findViewById<View>(R.id.ol_score_main_plus3).setOnClickListener {
            doAdjust(true, 3)
        }

        findViewById<View>(R.id.ol_score_visit_minus).setOnClickListener {
            doAdjust(false, -1, isScoreboard || isGoFish, -1.0)
        }

        findViewById<View>(R.id.ol_score_visit_plus).setOnClickListener {
            doAdjust(false, 1, isScoreboard || isGoFish, 1.0)
        }

        findViewById<View>(R.id.ol_score_visit_plus2).setOnClickListener {
            doAdjust(false, 2)
        }

        findViewById<View>(R.id.ol_score_visit_plus3).setOnClickListener {
            doAdjust(false, 3)
        }

        // Float Buttons
        findViewById<View>(R.id.ol_score_main_minus_point1).setOnClickListener {
            // The fractional buttons always force the decimal path, e.g. "2.0" plus 0.5 gives
            // "2.5" for scoreboard.
            doAdjust(true, 0, true, -0.1)
        }

        findViewById<View>(R.id.ol_score_main_plus_point1).setOnClickListener {
            doAdjust(true, 0, true, 0.1)
        }

        findViewById<View>(R.id.ol_score_main_plus_point5).setOnClickListener {
            doAdjust(true, 0, true, 0.5)
        }

        findViewById<View>(R.id.ol_score_visit_minus_point1).setOnClickListener {
            doAdjust(false, 0, true, -0.1)
        }

        findViewById<View>(R.id.ol_score_visit_plus_point1).setOnClickListener {
            doAdjust(false, 0, true, 0.1)
        }

        findViewById<View>(R.id.ol_score_visit_plus_point5).setOnClickListener {
            doAdjust(false, 0, true, 0.5)
        }

        // Reset
        resetBtn.text = "复位"
        resetBtn.setOnClickListener {
            // Reset scores use the same format each type's adjust path produces, so later steps
            // parse them normally.
            aVal = if (isScoreboard) "0.0" else if (isGoFish) "0.00" + config.unit else "0"
            vVal = if (isScoreboard) "0.0" else if (isGoFish) "0.00" + config.unit else "0"
            config.titleIndex = 0
            val resetTitle = config.getElementByType(LayerElementType.TYPE_SCORE_TITLE) as? LayerTextElement
            val resetTitles = config.titleDatas
            // The title resets to the first entry whenever a list and element exist, even when the
            // title button is hidden.
            if (resetTitles != null && resetTitles.isNotEmpty() && resetTitle != null) {
                resetTitle.text = resetTitles[0]
                titleBtn.text = resetTitles[0]
            }
            // A running timer is stopped before keepTime is zeroed.
            if (isKeepTimeRunning()) {
                onStopKeepTime()
            }
            config.keepTime = 0L
            // Basketball gets 10 min 30 s (630000 ms), soccer 45 min (2700000 ms) and GoFish 60
            // min (3600000 ms). Other types keep their current countdownTime.
            config.countDownTime = when (config.type) {
                ScoreType.TYPE_BASKETBALL -> 10 * 60 * 1000L + 30 * 1000L // 10分30秒
                ScoreType.TYPE_SOCCER -> 45 * 60 * 1000L // 45分钟
                ScoreType.TYPE_GOFISH -> 60 * 60 * 1000L // 60分钟
                else -> config.countDownTime
            }
            (config.getElementByType(LayerElementType.TYPE_SCORE_TIME) as? LayerTextElement)?.let {
                // The time element is rewritten at once so the overlay shows the restored
                // countdown before any timer tick.
                it.text = ScoreKeepTimeTimer.convertMs(config.countDownTime)
            }
            updateStartButtonText(startBtn)
            updateScoreDisplay(tvAVal, tvVVal, isCount, aVal, vVal)
            writeScoresToConfig(aVal, vVal)
            onChange()
        }

        // Close
        findViewById<View>(R.id.ol_score_close).setOnClickListener {
            // Nothing is saved on close, because every handler has already written to the config
            // and called onChange.
            dismiss()
        }
    }

    companion object {
        /** The injury-time button (ScreenActionListener kind 2). */
        @JvmStatic
        fun onAdjustButtonClick(dialog: ScoreAdjustDialog, injuryBtn: Button, startBtn: Button, v: View) {
            // The companion object is inside the class, so it can read the dialog's private config
            // and callbacks.
            val config = dialog.config
            config.isInjuryTime = !config.isInjuryTime
            injuryBtn.text = if (config.isInjuryTime) "补时中" else "补时"
            // A running timer is stopped and started again after isInjuryTime has flipped, so it
            // restarts with the new flag already set.
            if (dialog.isKeepTimeRunning()) {
                dialog.onStopKeepTime()
                dialog.onStartKeepTime()
            }
            dialog.updateStartButtonText(startBtn)
            dialog.onChange()
        }
    }
}
