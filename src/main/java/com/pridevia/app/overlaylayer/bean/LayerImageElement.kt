/*
 * Image element adding a drawable resource id, defaulting to -1, and a tint colour.
 */
package com.pridevia.app.overlaylayer.bean

import java.io.Serializable

class LayerImageElement : LayerElement(), Serializable {
    /**
     * 图片资源ID
     */
    var imageResoureId = -1

    /**
     * 颜色渲染
     */
    var tintColor = 0
}
