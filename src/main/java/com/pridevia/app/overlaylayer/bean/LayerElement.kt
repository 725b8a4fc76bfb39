/*
 * Base element of an overlay layout, with its position and size as scales, id, background colour,
 * type tag and visibility.
 */
package com.pridevia.app.overlaylayer.bean

import java.io.Serializable

/**
 * 基本类型
 */
open class LayerElement : Serializable {
    /**
     * CustomerTitleConfig matches on this id when it looks up or replaces elements.
     */
    var id: Int = 0
    var xScale: Float = 0f
    var yScale: Float = 0f
    var heightScale: Float = 0f
    var maxWidthScale: Float = 0f
    var backgroundColor: Int = 0
    var type: LayerElementType = LayerElementType.TYPE_DEFALUT
    var isVisible = true
}
