/*
 * Counts a score's kept time on the main thread once a second, writing each new value back into
 * the shared ScoreConfig, refreshing the time text element and reporting every tick through
 * onTick. start() seeds keepTime and posts the first tick at once. Each tick advances the time
 * through ScoreCountRules, redraws, calls back, then either stops or reposts itself one second
 * later. The running flag and removeCallbacks in stop() together halt both a queued tick and one
 * already mid-run.
 */
package com.pridevia.app.overlaylayer.timer

import android.os.Handler
import android.os.Looper
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CountDownType
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreCountRules
import com.pridevia.app.overlaylayer.config.ScoreType

/**
 * Keeps [com.pridevia.app.overlaylayer.config.ScoreConfig.keepTime] in millis, ticking once per second, and refreshes the
 * [com.pridevia.app.overlaylayer.bean.LayerElementType.TYPE_SCORE_TIME] text layer.
 */
class ScoreKeepTimeTimer(
    private val config: ScoreConfig,
    private val onTick: (ScoreConfig) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    /**
     * The runnable reposts itself, and start() returns early when already running, so only one
     * tick chain is live at a time.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            // A tick that runs after stop() ends here without advancing time.
            if (!running) return
            val maxTime = getMaxTime()
            config.keepTime = ScoreCountRules.nextKeepTime(
                current = config.keepTime,
                maxTime = maxTime,
                countDownType = config.countDownType,
                isCountMode = isCountMode(),
            )
            updateTimeElementText(maxTime)
            onTick.invoke(config)
            // If onTick called stop(), this tick does not repost itself.
            if (!running) return

            // Count mode stops when a descending count reaches zero; otherwise when the max time is reached
            if (if (isCountMode()) {
                    config.countDownType == CountDownType.TYPE_DESC && config.keepTime <= 0
                } else {
                    maxTime > 0 && config.keepTime >= maxTime
                }
            ) {
                stop()
                return
            }

            handler.postDelayed(this, 1000)
        }
    }

    private fun isCountMode(): Boolean = config.type == ScoreType.TYPE_COUNT

    /**
     * Injury time replaces countDownTime only when it is enabled, currently active and positive;
     * an injuryTime of 0 falls back to countDownTime.
     */
    private fun getMaxTime(): Long =
        if (config.injuryTimeEnable && config.isInjuryTime && config.injuryTime > 0) {
            config.injuryTime
        } else {
            config.countDownTime
        }

    private fun updateTimeElementText(maxTime: Long) {
        val timeEl = config.getElementByType(LayerElementType.TYPE_SCORE_TIME) as? LayerTextElement ?: return
        // Outside count mode, a descending clock shows what is left rather than what has passed:
        // maxTime 90000 and keepTime 30000 display 60000, that is "1:00", and anything past
        // maxTime shows 0:00.
        val displayMs =
            when (config.countDownType) {
                CountDownType.TYPE_ASC -> config.keepTime
                CountDownType.TYPE_DESC ->
                    if (isCountMode()) {
                        config.keepTime
                    } else {
                        (maxTime - config.keepTime).coerceAtLeast(0L)
                    }
                CountDownType.TYPE_NONE -> config.keepTime
            }
        timeEl.text = convertMs(displayMs)
    }

    fun start() {
        if (running) return
        running = true
        config.isStartKeepTime = true
        // A descending count at or below zero is reloaded with the full countDownTime before the
        // first tick runs.
        if (isCountMode() && config.countDownType == CountDownType.TYPE_DESC &&
            config.keepTime <= 0
        ) {
            config.keepTime = config.countDownTime
        }
        // In other modes keepTime holds elapsed time even for a descending display, so a negative
        // value is reset to zero.
        if (!isCountMode() && config.countDownType == CountDownType.TYPE_DESC &&
            config.keepTime <= 0
        ) {
            config.keepTime = 0
        }
        handler.post(tickRunnable)
    }

    fun stop() {
        running = false
        config.isStartKeepTime = false
        handler.removeCallbacks(tickRunnable)
    }

    fun isRunning(): Boolean = running

    companion object {
        private const val TAG = "ScoreKeepTimeTimer"

        /**
         * Keeps whole seconds only, dropping the remainder, and shows hours only when nonzero:
         * 3725000 ms gives 1:02:05 and 65000 ms gives 1:05.
         */
        fun convertMs(ms: Long): String {
            val totalSeconds = ms / 1000
            val hours = totalSeconds / 3600
            val minutes = (totalSeconds % 3600) / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) {
                "%d:%02d:%02d".format(hours, minutes, seconds)
            } else {
                "%d:%02d".format(minutes, seconds)
            }
        }
    }
}
