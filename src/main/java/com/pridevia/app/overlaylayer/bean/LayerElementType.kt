/*
 * Tags that say which part of an overlay layout an element fills. These include titles, score
 * header parts, per-round penalty scores for each side, S/B/O scores for each side, a split line
 * and side tags, custom titles and a default.
 */
package com.pridevia.app.overlaylayer.bean

/**
 * 文字元素类型设定
 */
enum class LayerElementType {
    /**
     * 点球大战顶部主标题
     */
    TYPE_TITLE_TITLE,

    TYPE_TITLE_DESC,

    /**
     * 比分标题布局
     */
    TYPE_SCORE_MAIN,
    TYPE_SCORE_VISIT,
    TYPE_SCORE_TIME,
    TYPE_SCORE_TITLE,
    TYPE_SCORE_SCORE,


    /**
     * 点球大战分数类型
     */
    TYPE_SCORE_MAIN_SCORE,
    TYPE_SCORE_VISIT_SCORE,
    TYPE_SCORE_MAIN_SCORE_SECOND,
    TYPE_SCORE_VISIT_SCORE_SECOND,
    TYPE_SCORE_MAIN_SCORE_THIRD,
    TYPE_SCORE_VISIT_SCORE_THIRD,

    /**
     * 防守比赛分数类型
     */
    TYPE_SCORE_MAIN_SCORE_S,
    TYPE_SCORE_VISIT_SCORE_S,
    TYPE_SCORE_MAIN_SCORE_B,
    TYPE_SCORE_VISIT_SCORE_B,
    TYPE_SCORE_MAIN_SCORE_O,
    TYPE_SCORE_VISIT_SCORE_O,

    /**
     * 比分分隔线
     */
    TYPE_SCORE_SPLIT,
    TYEP_SCORE_MAIN_TAG,
    TYEP_SCORE_VISIT_TAG,


    TYPE_CUSTOM_TITLE,
    TYPE_CUSTOM_ATTACH_TITLE,

    /**
     * This is the tag a new LayerElement gets until a type is assigned.
     */
    TYPE_DEFALUT
}
