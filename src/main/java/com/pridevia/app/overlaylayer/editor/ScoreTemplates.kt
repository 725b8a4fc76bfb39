/*
 * Builds the built-in scoreboard templates, one ScoreConfig per sport, each laid out on a 1000×200
 * canvas. template() creates the config, adds the title (only when titles exist), home and away
 * team texts, then runs the sport's build block to add scores, tags and a clock. Every element
 * goes through text() or tag(), which take a placement from the sport's override function and fall
 * back to defaultPlacement when that returns null. Each element role keeps the same fixed id
 * across all templates.
 */
package com.pridevia.app.overlaylayer.editor

import android.graphics.Color
import android.view.Gravity
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerElementType.*
import com.pridevia.app.overlaylayer.bean.LayerImageElement
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CountDownType
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreCountRules
import com.pridevia.app.overlaylayer.config.ScoreStylePlacement
import com.pridevia.app.overlaylayer.config.ScoreTemplateStyleRules
import com.pridevia.app.overlaylayer.config.ScoreType
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer
import live.yidaobo.app.R

/** 一行比分板的默认落位：标题 | 主队 比分 客队 | 时间。 */
private fun defaultPlacement(type: LayerElementType): ScoreStylePlacement? = when (type) {
    // Arguments are x, y, max width and height as canvas fractions, matching how the count
    // template maps xScale, yScale, maxWidthScale and heightScale. Example: the home name spans x
    // 0.18 to 0.40, the combined score 0.41 to 0.57 and the away name starts at 0.58, so
    // neighbours leave a 0.01 gap.
    TYPE_SCORE_TITLE -> ScoreStylePlacement(0f, 0.2f, 0.14f, 0.6f)
    TYEP_SCORE_MAIN_TAG -> ScoreStylePlacement(0.15f, 0.2f, 0.02f, 0.6f)
    TYPE_SCORE_MAIN -> ScoreStylePlacement(0.18f, 0.2f, 0.22f, 0.6f)
    TYPE_SCORE_SCORE -> ScoreStylePlacement(0.41f, 0.15f, 0.16f, 0.7f)
    // The two side scores split the combined score's slot: home covers 0.41 to 0.48 and away
    // covers 0.50 to 0.57.
    TYPE_SCORE_MAIN_SCORE -> ScoreStylePlacement(0.41f, 0.15f, 0.07f, 0.7f)
    TYPE_SCORE_VISIT_SCORE -> ScoreStylePlacement(0.5f, 0.15f, 0.07f, 0.7f)
    TYPE_SCORE_VISIT -> ScoreStylePlacement(0.58f, 0.2f, 0.22f, 0.6f)
    // The away tag is placed but hidden by default.
    TYEP_SCORE_VISIT_TAG -> ScoreStylePlacement(0.81f, 0.2f, 0.02f, 0.6f, visible = false)
    TYPE_SCORE_TIME -> ScoreStylePlacement(0.84f, 0.2f, 0.16f, 0.6f)
    // The ordinal parity offsets x by 0.04, so odd-ordinal types sit at 0.45 and even-ordinal
    // types at 0.41, in a small strip near the top.
    TYPE_SCORE_MAIN_SCORE_SECOND, TYPE_SCORE_MAIN_SCORE_THIRD, TYPE_SCORE_MAIN_SCORE_S, TYPE_SCORE_MAIN_SCORE_B ->
        ScoreStylePlacement(0.41f + 0.04f * (type.ordinal % 2), 0.05f, 0.04f, 0.3f)
    else -> ScoreStylePlacement(0.45f, 0.55f, 0.04f, 0.3f)
}

/**
 * Adds a white, centred text element; a non-null placement from the sport's function overrides
 * defaultPlacement for that type.
 */
private fun text(cfg: ScoreConfig, type: LayerElementType, id: Int, value: String, size: Float,
                 placement: (LayerElementType) -> ScoreStylePlacement?) {
    val element = LayerTextElement()
    element.id = id
    element.type = type
    element.text = value
    element.textSize = size
    element.textColor = Color.WHITE
    element.gravity = Gravity.CENTER
    ScoreTemplateStyleRules.applyPlacement(element, placement(type) ?: defaultPlacement(type))
    cfg.addOrUpdateElement(element)
}

/**
 * Adds the team tag image with the same placement fallback as text().
 */
private fun tag(cfg: ScoreConfig, type: LayerElementType, id: Int, placement: (LayerElementType) -> ScoreStylePlacement?) {
    val element = LayerImageElement()
    element.id = id
    element.type = type
    element.imageResoureId = R.drawable.icon_team_tag_white
    ScoreTemplateStyleRules.applyPlacement(element, placement(type) ?: defaultPlacement(type))
    cfg.addOrUpdateElement(element)
}

/**
 * Background doubles as the stored local value and the preview image. The three base elements are
 * added before build runs, so build blocks can fetch and restyle them.
 */
private fun template(type: ScoreType, name: String, background: Int, titles: List<String>,
                     placement: (LayerElementType) -> ScoreStylePlacement? = { null },
                     build: ScoreConfig.() -> Unit): ScoreConfig {
    val cfg = ScoreConfig()
    cfg.type = type
    cfg.name = name
    cfg.localValueId = background
    cfg.previewImageResourceId = background
    cfg.originalWidth = 1000
    cfg.originalHeight = 200
    cfg.titleDatas = ArrayList(titles)
    // Templates with no titles (fishing, scoreboard, count) get no title element at all.
    if (titles.isNotEmpty()) text(cfg, TYPE_SCORE_TITLE, 1, titles[0], 30f, placement)
    text(cfg, TYPE_SCORE_MAIN, 2, ScoreCountRules.defaultMainTeamText(type), ScoreTemplateStyleRules.SOCCER_TEAM_TEXT_SIZE, placement)
    text(cfg, TYPE_SCORE_VISIT, 3, ScoreCountRules.defaultVisitTeamText(type), ScoreTemplateStyleRules.SOCCER_TEAM_TEXT_SIZE, placement)
    cfg.build()
    return cfg
}

/**
 * Side scores use ids 4 and 5, both starting from the same text, for example "0" or "0.00kg".
 */
private fun sideScores(cfg: ScoreConfig, value: String, placement: (LayerElementType) -> ScoreStylePlacement? = { null }) {
    text(cfg, TYPE_SCORE_MAIN_SCORE, 4, value, 40f, placement)
    text(cfg, TYPE_SCORE_VISIT_SCORE, 5, value, 40f, placement)
}

private fun tags(cfg: ScoreConfig, placement: (LayerElementType) -> ScoreStylePlacement? = { null }) {
    tag(cfg, TYEP_SCORE_MAIN_TAG, 7, placement)
    tag(cfg, TYEP_SCORE_VISIT_TAG, 8, placement)
}

/**
 * Marks the config as a countdown. Descending clocks show the full duration at first, and
 * ascending ones show zero. For example, basketball's 630_000 ms starts at 10:30.
 */
private fun clock(cfg: ScoreConfig, type: CountDownType, millis: Long, placement: (LayerElementType) -> ScoreStylePlacement? = { null }) {
    cfg.isCountDown = true
    cfg.countDownType = type
    cfg.countDownTime = millis
    text(cfg, TYPE_SCORE_TIME, 6, ScoreKeepTimeTimer.convertMs(if (type == CountDownType.TYPE_DESC) millis else 0L), 30f, placement)
}

/** 计分模板，每种运动一个；重置时长与计分弹窗一致（篮球 10:30，足球 45:00，钓鱼 60:00）。 */
fun scoreTemplates(): List<ScoreConfig> = listOf(
    template(ScoreType.TYPE_SOCCER, "足球", R.drawable.ol_score_bg_soccer, listOf("上半场", "下半场", "加时赛", "点球")) {
        // The trailing { null } drops the sport override, so defaultPlacement decides.
        text(this, TYPE_SCORE_SCORE, 9, "0-0", 40f) { null }
        tags(this)
        // Counts up toward 2_700_000 ms, the 45:00 half.
        clock(this, CountDownType.TYPE_ASC, 2_700_000L)
        injuryTimeEnable = true
    },
    template(ScoreType.TYPE_BASKETBALL, "篮球", R.drawable.ol_score_bg_basketball, (0..5).map { ScoreTemplateStyleRules.basketballTitleLabel(it) },
        ScoreTemplateStyleRules::basketballPlacement) {
        sideScores(this, "0", ScoreTemplateStyleRules::basketballPlacement)
        text(this, TYPE_SCORE_SCORE, 9, "0-0", ScoreTemplateStyleRules.BASKETBALL_COMBINED_SCORE_TEXT_SIZE, ScoreTemplateStyleRules::basketballPlacement)
        (getElementByType(TYPE_SCORE_MAIN) as LayerTextElement).textSize = ScoreTemplateStyleRules.BASKETBALL_TEAM_TEXT_SIZE
        (getElementByType(TYPE_SCORE_VISIT) as LayerTextElement).textSize = ScoreTemplateStyleRules.BASKETBALL_TEAM_TEXT_SIZE
        tags(this, ScoreTemplateStyleRules::basketballPlacement)
        clock(this, CountDownType.TYPE_DESC, 630_000L, ScoreTemplateStyleRules::basketballPlacement)
        // Runs last, after both side scores and the combined score element exist.
        ScoreTemplateStyleRules.syncBasketballCombinedScore(this)
    },
    template(ScoreType.TYPE_BADMINTON, "羽毛球", R.drawable.ol_score_bg_badminton, listOf("第1局", "第2局", "第3局"),
        ScoreTemplateStyleRules::badmintonPlacement) {
        scoreMode = ScoreTemplateStyleRules.defaultBadmintonScoreMode()
        // Copies the default mode after scoreMode is set, so both start equal.
        curScoreMode = scoreMode
        sideScores(this, "0", ScoreTemplateStyleRules::badmintonPlacement)
        text(this, TYPE_SCORE_MAIN_SCORE_SECOND, 10, "0", 40f, ScoreTemplateStyleRules::badmintonPlacement)
        text(this, TYPE_SCORE_VISIT_SCORE_SECOND, 11, "0", 40f, ScoreTemplateStyleRules::badmintonPlacement)
        tags(this, ScoreTemplateStyleRules::badmintonPlacement)
    },
    template(ScoreType.TYPE_BILLIARD, "台球", R.drawable.ol_score_bg_billiard, listOf("第1局", "第2局", "第3局")) {
        text(this, TYPE_SCORE_SCORE, 9, "0-0", 40f) { null }
    },
    template(ScoreType.TYPE_TENNIS, "网球", R.drawable.ol_score_bg_tennis, listOf("第1盘", "第2盘", "第3盘")) {
        sideScores(this, "0")
        // Second and third set scores sit at 20f, half the 40f main scores, and fall back to
        // defaultPlacement's strip.
        text(this, TYPE_SCORE_MAIN_SCORE_SECOND, 10, "0", 20f) { null }
        text(this, TYPE_SCORE_VISIT_SCORE_SECOND, 11, "0", 20f) { null }
        text(this, TYPE_SCORE_MAIN_SCORE_THIRD, 12, "0", 20f) { null }
        text(this, TYPE_SCORE_VISIT_SCORE_THIRD, 13, "0", 20f) { null }
        isSecondScoreEnabled = true
    },
    template(ScoreType.TYPE_BASEBALL, "棒球", R.drawable.ol_score_bg_baseball, (1..9).map { "第${it}局" },
        ScoreTemplateStyleRules::baseballPlacement) {
        sideScores(this, "0", ScoreTemplateStyleRules::baseballPlacement)
        // These texts carry their label in the value, such as "S 0", and use defaultPlacement
        // rather than the baseball override.
        text(this, TYPE_SCORE_MAIN_SCORE_S, 14, "S 0", 20f) { null }
        text(this, TYPE_SCORE_MAIN_SCORE_B, 15, "B 0", 20f) { null }
        text(this, TYPE_SCORE_MAIN_SCORE_O, 16, "O 0", 20f) { null }
        tags(this, ScoreTemplateStyleRules::baseballPlacement)
    },
    template(ScoreType.TYPE_GOFISH, "钓鱼", R.drawable.ol_score_bg_gofish, emptyList()) {
        unit = "kg"
        sideScores(this, "0.00kg")
        // Counts down from 3_600_000 ms, shown as 60:00.
        clock(this, CountDownType.TYPE_DESC, 3_600_000L)
    },
    template(ScoreType.TYPE_SCOREBOARD, "记分牌", R.drawable.ol_score_bg_scoreboard, emptyList()) {
        sideScores(this, "0.0")
    },
    template(ScoreType.TYPE_COMMON, "通用", R.drawable.ol_score_bg_common, listOf("第1轮", "第2轮", "第3轮")) {
        sideScores(this, "0")
        tags(this)
    },
    template(ScoreType.TYPE_COUNT, "计数", R.drawable.ol_score_bg_count, emptyList(), ScoreCountRules::placementForCountElement.let { f ->
        { t: LayerElementType -> f(t)?.let { ScoreStylePlacement(it.xScale, it.yScale, it.maxWidthScale, it.heightScale) } }
    }) {
        // Runs before clock() so the count value element exists first. The clock then uses the
        // same count placement mapping.
        ScoreCountRules.ensureCountValueElement(this)
        clock(this, CountDownType.TYPE_ASC, 0L) { t -> ScoreCountRules.placementForCountElement(t)?.let { ScoreStylePlacement(it.xScale, it.yScale, it.maxWidthScale, it.heightScale) } }
    }
)
