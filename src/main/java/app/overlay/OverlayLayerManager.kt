/*
 * Links layer edits to the view and to storage. addLayer clones the incoming config, appends the
 * copy to layerConfigs and tells the adapter about the new last row, then calls refreshViews and
 * saveConfigs in that order. refreshViews passes a copy of the list to the view group before it
 * runs callback. saveConfigs writes the same list as JSON through the shared Gson from
 * DirectorLayerConfigCloner. launchEditor maps a config to a LayerType and starts that type's
 * editor for a result.
 */
package app.overlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import app.overlay.codec.DirectorLayerConfigCloner
import com.google.gson.Gson
import com.pridevia.app.overlaylayer.adapter.MainLayerAdapter
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup
import overlay.LayerType
import java.io.Serializable

/**
 * 概览层编辑器 —— 维护概览层配置列表（MainLayerAdapter + DiaplayLayerViewGroup）
 * 以及持久化配置的写入。
 *
 * 宿主只通过方法交互，例如 [addLayer]/[launchEditor]。保存操作不抛异常，
 * 失败只写日志。
 */
class OverlayLayerManager(@JvmField val context: Context) {

    /** 概览层列表的 RecyclerView adapter。 */
    @JvmField
    var adapter: MainLayerAdapter? = null

    /** 概览层容器，可能为 null。 */
    var viewGroup: DiaplayLayerViewGroup? = null

    /**
     * Sent to the editor under the extra key "isLandSpace".
     */
    @JvmField
    var landscape = false

    /**
     * 宿主设置；刷新视图后调用，经 MainSurfaceTextureListener.activity 取宿主的概览层 bridge 执行 renderToGl()。
     */
    @JvmField
    var callback: Runnable? = null

    var counter = 0
    @JvmField
    val layerConfigs = ArrayList<LayerConfig>()

    @JvmField
    val configCache = LinkedHashMap<String, Any>()
    val gson: Gson = DirectorLayerConfigCloner.gsonProvider.value
    val prefsProvider: Lazy<SharedPreferences> = lazy { context.getSharedPreferences("main_preference", Context.MODE_PRIVATE) }

    /** 克隆配置并设为显示后加入列表，随后刷新视图并保存。 */
    fun addLayer(config: LayerConfig) {
        // Cloning means that setting display below changes only the stored copy and leaves the
        // caller's object as it was.
        val localConfig = DirectorLayerConfigCloner.cloneConfig(config)
        localConfig.display = true
        layerConfigs.add(localConfig)
        // The notify comes after the add, so the position equals the new last index; for example,
        // a size of 3 after the add gives position 2.
        adapter?.notifyItemInserted(layerConfigs.size - 1)
        refreshViews()
        saveConfigs()
    }

    /** 按配置类型启动对应的编辑器 Activity；宿主不是 Activity 时不做任何事。 */
    fun launchEditor(config: LayerConfig) {
        val activity = context as? Activity ?: return
        val kind: LayerType? = when (config) {
            is ScoreConfig -> LayerType.SCORE

            is CustomerTitleConfig -> LayerType.CUSTOM_TITLE

            is TextLayerConfig -> {
                // A TextLayerConfig with a non-empty textFormat opens the TIME editor, and one
                // with an empty textFormat opens the TEXT editor.
                if (config.textFormat.isNotEmpty()) {
                    LayerType.TIME
                } else {
                    LayerType.TEXT
                }
            }

            else -> null
        }
        // A config of any other type starts nothing.
        if (kind == null) return
        val intent = Intent(activity, kind.editorClass)
        intent.putExtra("isLandSpace", landscape)
        // This cast throws ClassCastException if the config does not implement Serializable.
        intent.putExtra("data", config as Serializable)
        // 请求码按枚举序号依次为 1010..1014
        val requestCode = when (kind.ordinal) {
            // An ordinal of 5 or more has no request code and throws NoWhenBranchMatchedException.
            0 -> 1010
            1 -> 1011
            2 -> 1012
            3 -> 1013
            4 -> 1014
            else -> throw NoWhenBranchMatchedException()
        }
        activity.startActivityForResult(intent, requestCode)
    }

    fun saveConfigs() {
        try {
            // The preferences are opened on first use, and each call rewrites the whole list under
            // one key; apply() queues the write without blocking.
            prefsProvider.value.edit()
                .putString("layer_configs_json", gson.toJson(layerConfigs))
                .apply()
        } catch (e: Exception) {
            // 持久化失败只写日志，不崩溃
            Log.w("OverlayLayerManager", "persist failed", e)
        }
    }

    fun refreshViews() {
        // toList() hands over a copy, so the view group does not see later additions to
        // layerConfigs until the next refresh.
        viewGroup?.layerConfigs = layerConfigs.toList()
        // The host's callback looks up its overlay bridge and calls renderToGl().
        callback?.run()
    }
}
