package com.pridevia.app.beauty

/**
 * 美颜参数变化时通知渲染层的回调接口.
 */
interface BeautyRenderBridge {
    /**
     * 当美颜参数变化时回调.
     */
    fun onBeautyConfigChanged(config: BeautyConfig)
}
