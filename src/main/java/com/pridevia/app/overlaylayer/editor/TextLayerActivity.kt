/*
 * Gives the shared layer editor its title and a starting TextLayerConfig of white text, size 50,
 * at x scale 0.05 and y scale 0.1; editing itself is left to BaseLayerEditorActivity.
 */
package com.pridevia.app.overlaylayer.editor

import android.graphics.Color

import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.TextLayerConfig

class TextLayerActivity : BaseLayerEditorActivity() {

    override fun defaultConfig(): LayerConfig = TextLayerConfig().apply {
        value = "文字"
        textColor = Color.WHITE
        xScale = 0.05f
        yScale = 0.1f
        textSize = 50f
    }

    override fun editorTitle(): String = "文字编辑"
}
