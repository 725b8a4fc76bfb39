/*
 * Base serializable overlay settings. Position is held as fractions, defaulting to 0.032 and 0.44,
 * alongside a size scale, viewport size, display flag, scroll state, output value and preview
 * image path.
 */
package com.pridevia.app.overlaylayer.config

import java.io.Serializable
import java.util.UUID

/**
 * 计分板浮层配置类
 */
open class LayerConfig : Serializable {
    /**
     * 浮层位置坐标
     */
    var xScale = 0.032f

    var yScale = 0.44f

    /**
     * 输出数据
     */
    var value = ""

    /**
     * 浮层尺寸缩放比例
     */
    var sizeScale = 1.0f

    /**
     * 视口宽度
     */
    var viewPortWidth = 0

    /**
     * 视口高度
     */
    var viewPortHeight = 0

    /**
     * 是否显示当前浮窗
     */
    var display = false

    /**
     * 滚动方向，水平 或者 垂直
     */
    var scrollOrientation = 0

    /**
     * 滚动位置
     */
    var scrollPosition = 0

    /**
     * 图层ID
     */
    val id = UUID.randomUUID().toString()

    var preViewImagePath = ""


    /**
     * Lists only the fields declared in this class. The id comes from a random UUID set when a new
     * instance is built, and Java deserialization keeps the stored value rather than drawing a new
     * one.
     */
    override fun toString(): String {
        return "LayerConfig(xScale=$xScale, yScale=$yScale, value='$value', sizeScale=$sizeScale, viewPortWidth=$viewPortWidth, viewPortHeight=$viewPortHeight, display=$display, scrollOrientation=$scrollOrientation, scrollPosition=$scrollPosition, id='$id', preViewImagePath='$preViewImagePath')"
    }

}
