/*
 * Each layer kind pairs a label with its editor activity, and requestCode follows the declaration
 * position: TIME, third, gives 1010 + 2 = 1012, so reordering entries changes the codes.
 */
package overlay

import android.app.Activity
import com.pridevia.app.overlaylayer.editor.CustomTitleLayerActivity
import com.pridevia.app.overlaylayer.editor.ScoreLayerActivity
import com.pridevia.app.overlaylayer.editor.TagLayerActivity
import com.pridevia.app.overlaylayer.editor.TextLayerActivity
import com.pridevia.app.overlaylayer.editor.TimeLayerActivity

/**
 * 图层编辑器种类：名称、编辑器 Activity，请求码为 1010 + 序号。
 */
enum class LayerType(val label: String, val editorClass: Class<out Activity>) {
    SCORE("计分", ScoreLayerActivity::class.java),
    CUSTOM_TITLE("自定义标题", CustomTitleLayerActivity::class.java),
    TIME("时间", TimeLayerActivity::class.java),
    TEXT("文字", TextLayerActivity::class.java),
    TAG("台标", TagLayerActivity::class.java);

    val requestCode: Int get() = 1010 + ordinal
}
