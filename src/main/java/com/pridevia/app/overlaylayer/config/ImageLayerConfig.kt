/*
 * Extends the base layer config with the image's original width and height, a preview resource id,
 * a locally saved id and a layer alpha defaulting to 1.0.
 */
package com.pridevia.app.overlaylayer.config

import java.io.Serializable

/**
 * 图片类型的浮层元素
 */
open class ImageLayerConfig : LayerConfig(),Serializable {
    /**
     * 图片原图大小
     */
    var originalWidth = 0
    var originalHeight = 0

    /**
     * 图片使用的预览资源ID
     */
    var previewImageResourceId = 0

    /**
     * 本地保存的ID
     */
    var localValueId = 0

    /**
     * 图层透明度
     */
    var alpha = 1.0f

}
