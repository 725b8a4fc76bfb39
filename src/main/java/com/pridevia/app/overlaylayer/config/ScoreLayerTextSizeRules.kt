/*
 * Chooses the text size for score layer text. A frame-preferred size comes from the width or
 * height provider; count-type configs then lift the element's size to at least 65% of it, and
 * other types keep the element's own size.
 */
package com.pridevia.app.overlaylayer.config

import com.pridevia.app.overlaylayer.bean.LayerTextElement

object ScoreLayerTextSizeRules {
    fun preferredFrameTextSize(
        useWidth: Boolean,
        widthValue: Float,
        heightValue: Float,
        widthTextSizeProvider: (Float) -> Float,
        heightTextSizeProvider: (Float) -> Float
    ): Float {
        return if (useWidth) {
            widthTextSizeProvider(widthValue)
        } else {
            heightTextSizeProvider(heightValue)
        }
    }

    fun displayTextSize(config: ScoreConfig?, element: LayerTextElement, preferredFrameTextSize: Float): Float {
        return if (config?.type == ScoreType.TYPE_COUNT) {
            ScoreCountRules.countDisplayTextSize(element, preferredFrameTextSize)
        } else {
            element.textSize
        }
    }
}
