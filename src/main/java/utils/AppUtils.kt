/*
 * Builds the three built-in custom title templates, one per background drawable. Each is a 400 by
 * 120 layout holding a title text element with id 1 and a subtitle with id 2. The list index only
 * decides the alignment.
 */
package utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import live.yidaobo.app.R

object AppUtils {

    /** 自定义标题模板：背景图 + 主标题(id 1) + 副标题(id 2)。 */
    @JvmStatic
    fun getConfigList(context: Context): List<CustomerTitleConfig> =
        listOf(R.drawable.ol_title_bg_1, R.drawable.ol_title_bg_2, R.drawable.ol_title_bg_3).mapIndexed { i, bg ->
            CustomerTitleConfig().apply {
                // The same background drawable serves as both the template's value id and its
                // preview image.
                localValueId = bg
                previewImageResourceId = bg
                originalWidth = 400
                originalHeight = 120
                elements = mutableListOf(
                    LayerTextElement().apply {
                        id = 1
                        type = LayerElementType.TYPE_CUSTOM_TITLE
                        text = "标题"
                        textColor = Color.WHITE
                        textSize = 40f
                        // Only the second template (index 1) centres its text; the first and third
                        // align left.
                        gravity = if (i == 1) Gravity.CENTER else Gravity.LEFT
                        xScale = 0.1f; yScale = 0.1f; maxWidthScale = 0.8f; heightScale = 0.5f
                    },
                    LayerTextElement().apply {
                        id = 2
                        type = LayerElementType.TYPE_CUSTOM_ATTACH_TITLE
                        text = ""
                        textColor = Color.WHITE
                        textSize = 24f
                        gravity = if (i == 1) Gravity.CENTER else Gravity.LEFT
                        // The subtitle starts at yScale 0.65, below the title's 0.1 plus 0.5, and
                        // uses text size 24 against the title's 40.
                        xScale = 0.1f; yScale = 0.65f; maxWidthScale = 0.8f; heightScale = 0.3f
                    }
                )
            }
        }
}
