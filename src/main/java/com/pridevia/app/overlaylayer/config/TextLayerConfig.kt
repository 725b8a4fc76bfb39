/*
 * Serializable LayerConfig subclass holding text styling, defaulting to size 50f, alpha 255,
 * white, brightness 1.0 and all style flags off.
 */
package com.pridevia.app.overlaylayer.config

import android.graphics.Color
import java.io.Serializable

class TextLayerConfig : LayerConfig(), Serializable {

    var textSize = 50f

    var alpha = 255

    var textFormat = ""

    var textColor = Color.WHITE

    var brightness = 1.0f

    var isBold = false

    var isItalic = false

    var isUnderLine = false

    var isColume = false
}
