package com.pridevia.app.overlaylayer.config

/**
 * 倒计时类型
 */
enum class CountDownType {
    /**
     * 不需要倒计时
     */
    TYPE_NONE,

    /**
     * 上升型倒计时,正计
     */
    TYPE_ASC,

    /**
     * 下降型倒计时，倒计
     */
    TYPE_DESC
}
