/*
 * Mutable, serializable settings for one score overlay: score kind, single or double mode, titles,
 * timers, logos and count step. ScoreCountRules reads type, countDownType, keepTime and
 * countDownTime here, and writes countDownTime and keepTime together when a count time is chosen.
 */
package com.pridevia.app.overlaylayer.config

import java.io.Serializable

class ScoreConfig : CustomerTitleConfig(), Serializable {

    // 比分名称
    var name = ""
    // 比分类型
    var type = ScoreType.TYPE_DEFALUT
    // 比分模式
    var scoreMode = ScoreMode.MODE_SINGLE
    // 比分模式（当前）
    var curScoreMode = ScoreMode.MODE_SINGLE
    // 计数类型的单位
    var unit = ""

    // 分值分割符
    var scoreSplit = ""

    var hasMainTeamColor = false
    var hasVisitTeamColor = false

    // 标题名称
    var titleName = ""
    // 标题列表
    var titleDatas: ArrayList<String>? = null
    // 当前标题的索引
    var titleIndex = 0

    // 是否为双比分（上下分割）
    var isDoubleScore = false

    // 是否检测标题
    var checkTitleEnable = false

    // 是否检测倒计时
    var checkCountDownEnable = false

    // 保护时间功能是否开启
    var injuryTimeEnable = false
    // 保护时间(毫秒)
    var injuryTime = 0.toLong()
    // 是否在倒计时保护时间中
    var isInjuryTime = false

    // 是否开启第二比分
    var isSecondScoreEnabled = false

    // 是否 持续时间(开始和结束)
    var isStartKeepTime = false

    /**
     * Null until a logo path is assigned.
     */
    var mainLogoPath: String? = null
    var visitLogoPath: String? = null

    // 是否倒计时（否则为正计时）
    var isCountDown = false

    // 倒计时时间（毫秒）
    var countDownTime = 60 * 1000.toLong()
    // 倒计时标题
    var countDownTitle = ""

    // 倒计时类型
    var countDownType = CountDownType.TYPE_NONE

    // 保持时间(毫秒)
    var keepTime = 0.toLong()

    //比分层是否上下双比分显示
    var isTopDoubleScore = false

    var isTripleScore = false

    // 是否是主队持球
    var isBallPossessionMain = true

    // 最小单位，用于显示的
    // 默认显示到整数
    var minUnit: Float = 1f
}
