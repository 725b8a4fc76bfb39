/*
 * Text element adding a size, text, colour, gravity and bold flag to the base element.
 */
package com.pridevia.app.overlaylayer.bean

import android.view.Gravity
import java.io.Serializable

class LayerTextElement : LayerElement(), Serializable {
    var textSize = 50f
    var text = ""
    /**
     * As an ARGB int, -0x1 is 0xFFFFFFFF, which is opaque white.
     */
    var textColor = -0x1

    /**
     * 重心方位
     * Gravity.LEFT\Gravity.CENTER\Gravity.RIGHT
     */
    var gravity = Gravity.LEFT

    /**
     * 是否加粗
     */
    var isBold = false
    var isColume = false
    var isScroll = false
}
