/*
 * A process-wide singleton owns one BeautyConfig, mirrors it into SharedPreferences and pushes
 * changes to an optional render bridge. init must run first: until it sets prefs, load and save do
 * nothing and config keeps its defaults. Callers change config fields directly and then call
 * notifyChanged, which saves first and then notifies the bridge. applyToLayer reads the live
 * config to decide, per video source, whether the effect applies.
 */
package com.pridevia.app.beauty

import android.content.Context
import android.content.SharedPreferences
import com.pridevia.core.domain.entity.VideoSource

/**
 * 美颜全局单例管理器.
 * 持有 BeautyConfig 状态，提供持久化、层级判断.
 */
object BeautyManager {

    private const val PREF_NAME = "beauty_prefs"
    private const val KEY_ENABLED = "beauty_enabled"
    private const val KEY_SMOOTH = "beauty_smooth"
    private const val KEY_WHITEN = "beauty_whiten"
    private const val KEY_REDDEN = "beauty_redden"
    private const val KEY_SHARPEN = "beauty_sharpen"
    private const val KEY_CAMERA = "beauty_camera"
    private const val KEY_USB = "beauty_usb"
    private const val KEY_ACTION = "beauty_action"

    /**
     * Null until init, so persistence is skipped silently before then.
     */
    private var prefs: SharedPreferences? = null
    val config = BeautyConfig()

    private var renderBridge: BeautyRenderBridge? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        load()
    }

    /**
     * 判断某个视频源的图层是否应该应用美颜.
     */
    fun applyToLayer(source: VideoSource): Boolean {
        // Example: enabled is true but every intensity is 0, so hasEffect() is false and every
        // source gets false.
        if (!config.effective()) return false
        // Only the three camera kinds can return true; any other VideoSource kind always gets
        // false.
        return when (source) {
            is VideoSource.Camera -> config.cameraEnabled
            is VideoSource.UsbCamera -> config.usbEnabled
            is VideoSource.ActionCamera -> config.actionEnabled
            else -> false
        }
    }

    // ── 持久化 ──

    fun load() {
        // Defaults match BeautyConfig's own initial values, so a missing key leaves that field as
        // a fresh config would have it; compare is never stored or loaded.
        prefs?.let { p ->
            config.enabled = p.getBoolean(KEY_ENABLED, false)
            config.smooth = p.getInt(KEY_SMOOTH, 0)
            config.whiten = p.getInt(KEY_WHITEN, 0)
            config.redden = p.getInt(KEY_REDDEN, 0)
            config.sharpen = p.getInt(KEY_SHARPEN, 0)
            config.cameraEnabled = p.getBoolean(KEY_CAMERA, true)
            config.usbEnabled = p.getBoolean(KEY_USB, true)
            config.actionEnabled = p.getBoolean(KEY_ACTION, true)
        }
    }

    fun save() {
        // apply() queues the write asynchronously, so save returns before the data reaches disk.
        prefs?.edit()?.apply {
            putBoolean(KEY_ENABLED, config.enabled)
            putInt(KEY_SMOOTH, config.smooth)
            putInt(KEY_WHITEN, config.whiten)
            putInt(KEY_REDDEN, config.redden)
            putInt(KEY_SHARPEN, config.sharpen)
            putBoolean(KEY_CAMERA, config.cameraEnabled)
            putBoolean(KEY_USB, config.usbEnabled)
            putBoolean(KEY_ACTION, config.actionEnabled)
            apply()
        }
    }

    /**
     * 通知参数变化并持久化 + 推送到渲染层.
     */
    fun notifyChanged() {
        save()
        // The bridge is called on the caller's thread, after the values have been queued for
        // saving.
        renderBridge?.onBeautyConfigChanged(config)
    }

    fun setBeautyRenderBridge(bridge: BeautyRenderBridge?) {
        renderBridge = bridge
    }

    /**
     * 重置所有强度参数为 0.
     */
    fun resetParams() {
        // The switches are left alone, but the cleared values are still saved and pushed to the
        // bridge.
        config.reset()
        notifyChanged()
    }
}
