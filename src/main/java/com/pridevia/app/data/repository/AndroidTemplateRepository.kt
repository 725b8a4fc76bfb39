/*
 * Keeps a library of layer templates in a private SharedPreferences file, one JSON string per name
 * under a prefixed key, and mirrors the parsed library in a StateFlow. Save, delete and any
 * migration that handles at least one entry reread every prefixed key through loadAllFromPrefs and
 * replace the flow value, so observers get a complete list rather than a change. Both read paths
 * pass each template through sanitizeTemplate, which repairs NaN and out-of-range rectangle
 * values. Construction loads the library first and then converts entries from the older "mode"
 * store, turning pixel rectangles into normalized ones and type labels into VideoSource values.
 */
package com.pridevia.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.pridevia.core.domain.entity.CompositingLayer
import com.pridevia.core.domain.entity.LayerRect
import com.pridevia.core.domain.entity.LayerTemplate
import com.pridevia.core.domain.entity.Resolution
import com.pridevia.core.domain.entity.Rotation
import com.pridevia.core.domain.entity.VideoSource
import com.pridevia.core.domain.repository.TemplateRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Android 本地模板存储实现。
 *
 * 使用 SharedPreferences 持久化 [LayerTemplate] 库。
 * 启动时从工作流预设文件（SharedPreferences "mode"）中迁移旧格式模板。
 *
 * ## 存储结构
 *
 * ```
 * SharedPreferences("pridevia_templates")
 *   ├── "template_<name>" → LayerTemplate 的 JSON 序列化字符串
 *   └── ...
 * ```
 *
 * ## 旧格式迁移策略
 *
 * 旧系统的模板数据存储在 SharedPreferences "mode" 中，格式为：
 * ```json
 * {
 *   "name": "双画面",
 *   "width": 1920,
 *   "heith": 1080,
 *   "list": [
 *     {"Type": "视频", "x": 0, "y": 0, "w": 960, "h": 1080},
 *     {"Type": "相机", "x": 960, "y": 0, "w": 960, "h": 1080}
 *   ]
 * }
 * ```
 *
 * 启动时自动扫描 "mode" entries，转换并写入新存储。
 * 已迁移的 entry 不再处理（通过新存储中是否已存在 "template_<name>" 判断）。
 * 迁移按单 entry 粒度执行：某个 entry 解析失败不影响其他 entry。
 *
 * ## 线程模型
 *
 * 方法为 suspend，但内部直接同步读写 SharedPreferences。
 */
@Singleton
class AndroidTemplateRepository @Inject constructor(
    private val context: Context,
    private val gson: Gson = Gson(),
) : TemplateRepository {

    /**
     * Private file that holds only new-format entries; the legacy data is read through SPUtils
     * from a different file.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Mutable backing state; each update replaces it with a freshly loaded list, never an edited
     * copy of the previous one.
     */
    private val _templates = MutableStateFlow<List<LayerTemplate>>(emptyList())
    override val templates: StateFlow<List<LayerTemplate>> = _templates.asStateFlow()

    // ═══════════════════════════════════════════════════════════
    // 初始化：加载现有模板 + 迁移旧格式
    // ═══════════════════════════════════════════════════════════

    init {
        // Loading runs before migration so the flow already has the stored library even if
        // migration finds nothing to do.
        _templates.value = loadAllFromPrefs()
        Timber.d("AndroidTemplateRepository init: loaded ${_templates.value.size} templates")
        // Converted entries are deleted from "mode" at startup, so later calls only see entries
        // that failed or produced no layers.
        migrateFromLegacy(removeMigrated = true)
    }

    // ═══════════════════════════════════════════════════════════
    // TemplateRepository 实现
    // ═══════════════════════════════════════════════════════════

    override suspend fun list(): List<LayerTemplate> {
        // Reads the preferences again on each call instead of returning the StateFlow value, so it
        // also includes keys written by other code since the last refresh.
        return loadAllFromPrefs()
    }

    /**
     * Looks up the single prefixed key; a missing key returns a failure without logging, while a
     * parse error is logged and returned as a failure.
     */
    override suspend fun load(name: String): Result<LayerTemplate> {
        return try {
            // The elvis return leaves the whole function from inside the try block.
            val json = prefs.getString(PREFS_KEY_PREFIX + name, null)
                ?: return Result.failure(IllegalStateException("Template not found: $name"))
            val template = LayerTemplate.fromJson(json, gson)
            // 对加载的模板做字段级清洗：修复无效的 rect 值
            Result.success(sanitizeTemplate(template))
        } catch (e: Exception) {
            Timber.e(e, "Failed to load template: $name")
            Result.failure(e)
        }
    }

    /**
     * Overwrites any template already stored under the same name and returns that name on success;
     * the name argument, not template.name, decides the key.
     */
    override suspend fun save(name: String, template: LayerTemplate): Result<String> {
        return try {
            val json = template.toJson(gson)
            // apply() updates the in-memory map at once and writes to disk in the background,
            // which is why the reload on the next line already sees the new value.
            prefs.edit().putString(PREFS_KEY_PREFIX + name, json).apply()
            // 更新 StateFlow
            _templates.value = loadAllFromPrefs()
            Timber.d("Template saved: $name")
            Result.success(name)
        } catch (e: Exception) {
            Timber.e(e, "Failed to save template: $name")
            Result.failure(e)
        }
    }

    /**
     * Removing a key that does not exist still returns success and still refreshes the flow.
     */
    override suspend fun delete(name: String): Result<Unit> {
        return try {
            // The in-memory removal is immediate, so the reload below no longer contains the
            // template.
            prefs.edit().remove(PREFS_KEY_PREFIX + name).apply()
            _templates.value = loadAllFromPrefs()
            Timber.d("Template deleted: $name")
            Result.success(Unit)
        } catch (e: Exception) {
            Timber.e(e, "Failed to delete template: $name")
            Result.failure(e)
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 旧格式迁移
    // ═══════════════════════════════════════════════════════════

    /**
     * 从旧的 SharedPreferences "mode" 中迁移模板到新格式。
     *
     * 按单 entry 粒度处理：每个 entry 独立 try-catch，某个 entry 失败
     * 不影响其他 entry 的迁移，也不阻塞应用启动。
     * 当 removeMigrated 为 true 时，迁移成功的 entry 从旧存储中删除；失败的 entry 保留，下次启动重试。
     *
     * 旧格式 JSON:
     * ```json
     * {"name":"双画面","width":1920,"heith":1080,"list":[
     *   {"Type":"视频","x":0,"y":0,"w":960,"h":1080},
     *   {"Type":"相机","x":960,"y":0,"w":960,"h":1080}
     * ]}
     * ```
     *
     * Type 字段值：
     * - 相机 → VideoSource.Camera
     * - 视频 → VideoSource.Video
     * - USB相机 → VideoSource.UsbCamera
     * - 网络拉流 → VideoSource.NetworkStream
     * - 远程源 / 无线投屏 → VideoSource.RemoteSource
     * - 图片 → VideoSource.Image
     * - 其他 → 降级为 VideoSource.Image
     *
     * 新格式使用归一化坐标 [0.0, 1.0]，旧格式使用像素坐标：
     * - 旧 x,y (像素) → 新 x = xPx / canvasWidth, y = yPx / canvasHeight
     * - 旧 w,h (像素)  → 新 width = wPx / canvasWidth, height = hPx / canvasHeight
     *
     * @param removeMigrated 是否从旧存储中删除已迁移的模板（默认 false）
     */
    fun migrateFromLegacy(removeMigrated: Boolean = false) {
        // SPUtils opens the separate "mode" preferences file; removals at the end go through this
        // same instance.
        val legacyPrefs: SPUtils = SPUtils.getInstance("mode")
        val allEntries: Map<String, *> = legacyPrefs.all ?: return

        if (allEntries.isEmpty()) {
            Timber.d("No legacy templates found in 'mode' prefs")
            return
        }

        // Collects legacy keys that may be deleted: both newly converted entries and entries whose
        // name already exists in the new store.
        val successfullyMigratedKeys = mutableListOf<String>()
        var migratedCount = 0

        for ((key, value) in allEntries) {
            // Non-string values, such as stored numbers or booleans, are skipped and never
            // deleted.
            if (value !is String) continue

            // 对每个 entry 独立 try-catch：某个格式异常的 entry 不阻塞其他条目
            try {
                // Gson maps a JSON object to a Map with numbers as Double, which is why every
                // numeric field below is cast with as? Double.
                @Suppress("UNCHECKED_CAST")
                val oldData = gson.fromJson(value, Map::class.java) as? Map<String, Any>
                    ?: continue  // 非 Map 结构的 entry 跳过，不影响其他 entry

                // An entry without a string name is skipped and stays in the legacy store.
                val name = oldData["name"] as? String ?: continue
                // 已迁移的模板跳过（查询已迁移的 name entry）
                if (prefs.contains(PREFS_KEY_PREFIX + name)) {
                    Timber.d("Skipping already-migrated template: $name")
                    // This key is cleared but not counted in migratedCount, so the final log can
                    // report fewer templates than keys removed. Two legacy entries with the same
                    // name end up here too: the second one is dropped without being converted.
                    successfullyMigratedKeys.add(key)  // 已迁移也记入待清理列表
                    continue
                }

                // A missing, non-numeric or non-positive width falls back to 1280 (height to 720),
                // which also keeps the divisions in extractLegacyRect away from zero. Fractional
                // values are truncated by toInt.
                val canvasWidth = (oldData["width"] as? Double)?.toInt()
                    ?.takeIf { it > 0 } ?: 1280
                // The key "heith" is read as it stands in the stored data.
                val canvasHeight = (oldData["heith"] as? Double)?.toInt()
                    ?.takeIf { it > 0 } ?: 720

                @Suppress("UNCHECKED_CAST")
                val oldList = (oldData["list"] as? List<*>) ?: emptyList<Any>()

                // A list item that is not a Map makes the cast throw; the catch below then
                // abandons the entire entry, not just that item.
                val layers = oldList.mapIndexed { index, item ->
                        @Suppress("UNCHECKED_CAST")
                        val itemMap = item as Map<String, Any>
                        // Items without a Type string become null and are removed by
                        // filterNotNull, but handles keep the original index: if item 1 lacks
                        // Type, the handles are legacy_0 and legacy_2.
                        val typeStr = itemMap["Type"] as? String ?: return@mapIndexed null

                        val newSource = convertLegacyType(typeStr)
                        val newRect = extractLegacyRect(itemMap, canvasWidth, canvasHeight)

                        CompositingLayer(
                            handle = "legacy_$index",
                            source = newSource,
                            rect = newRect,
                            rotation = Rotation.R0,
                            alpha = 1.0f,
                            visible = true,
                        )
                    }
                    .filterNotNull()

                // An entry whose list yields no layers writes nothing, is not added to the cleanup
                // list and is tried again on every later call.
                if (layers.isNotEmpty()) {
                    // Only a strictly wider canvas is landscape: 1920x1080 gives LANDSCAPE, while
                    // a square 1080x1080 gives PORTRAIT.
                    val orientation = if (canvasWidth > canvasHeight)
                        LayerTemplate.Orientation.LANDSCAPE
                    else
                        LayerTemplate.Orientation.PORTRAIT

                    val template = LayerTemplate(
                        name = name,
                        orientation = orientation,
                        layers = layers,
                    )
                    val json = template.toJson(gson)
                    // Written with apply(), so a later entry with the same name sees this key
                    // through prefs.contains and is treated as already migrated.
                    prefs.edit().putString(PREFS_KEY_PREFIX + name, json).apply()

                    migratedCount++
                    successfullyMigratedKeys.add(key)
                    Timber.d("Migrated legacy template: '$name' (${layers.size} layers, ${canvasWidth}x${canvasHeight})")
                }
                // 如果 layers 为空，不标记为 migrated，保留在 legacy prefs 中
            } catch (e: Exception) {
                // 单个 entry 迁移失败：记录错误但继续处理其他 entry
                // 不添加到 successfullyMigratedKeys，下次启动时会重试
                Timber.w(e, "Failed to migrate legacy template entry: $key (kept for retry)")
            }
        }

        // The flow is refreshed only when some key was handled; removal from the legacy store
        // happens after the new data has been written.
        if (successfullyMigratedKeys.isNotEmpty()) {
            // 更新 UI 状态
            _templates.value = loadAllFromPrefs()

            // 可选：删除已迁移的原始数据（避免下次启动重复迁移）
            if (removeMigrated) {
                for (key in successfullyMigratedKeys) {
                    // Failed entries are never in this list, so they survive for the next attempt.
                    legacyPrefs.remove(key)
                }
                Timber.d("Legacy 'mode' prefs: removed ${successfullyMigratedKeys.size} migrated keys (failed entries kept)")
            }

            Timber.d("Legacy migration complete: $migratedCount templates migrated")
        } else {
            Timber.d("No new legacy templates to migrate")
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 内部：旧类型映射
    // ═══════════════════════════════════════════════════════════

    private fun convertLegacyType(type: String): VideoSource {
        // Each label maps to a fixed id, so several layers of the same legacy type share one id.
        // The uri and url fields are left empty and the remote source always gets port 8080.
        return when (type) {
            "相机" -> VideoSource.Camera(
                id = "migrated_camera",
                displayName = "相机",
                facing = VideoSource.Camera.Facing.BACK,
                resolution = Resolution.R720,
            )
            "视频" -> VideoSource.Video(
                id = "migrated_video",
                displayName = "视频",
                uri = "",
                loop = true,
            )
            "USB相机" -> VideoSource.UsbCamera(
                id = "migrated_usb",
                displayName = "USB相机",
                null,
                resolution = Resolution.R1080,
            )
            "网络拉流" -> VideoSource.NetworkStream(
                id = "migrated_stream",
                displayName = "网络拉流",
                url = "",
                protocolHint = VideoSource.NetworkStream.Protocol.AUTO,
            )
            "无线投屏", "远程源" -> VideoSource.RemoteSource(
                id = "migrated_remote",
                displayName = "远程源",
                serverPort = 8080,
            )
            "图片" -> VideoSource.Image(
                id = "migrated_img",
                displayName = "图片",
                uri = "",
            )
            else -> {
                // 未知类型：降级为图片（VideoSource.Image），保留原始名称
                Timber.w("Unknown legacy type: $type, falling back to Image")
                // The unknown label becomes the display name, so the user still sees the original
                // type text.
                VideoSource.Image(
                    id = "migrated_unknown",
                    displayName = type,
                    uri = "",
                )
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 内部：旧格式坐标提取
    // ═══════════════════════════════════════════════════════════

    /**
     * 从旧格式数据中提取归一化的 LayerRect。
     *
     * 支持多种字段格式：
     * 1. 已泛化格式：rect.left, rect.top, rect.right, rect.bottom → 限制到有效范围后使用
     * 2. 已泛化格式：rect.x, rect.y, rect.width, rect.height → 限制到有效范围后使用
     * 3. 旧像素格式：x, y, w, h (px) → 归一化
     */
    @Suppress("UNCHECKED_CAST")
    private fun extractLegacyRect(
        item: Map<String, Any?>,
        canvasWidth: Int,
        canvasHeight: Int,
    ): LayerRect {
        // Each of the three formats is tried in order; the first one with any usable numeric field
        // wins.
        val rectMap = item["rect"] as? Map<String, Any?>

        // 格式 1：rect 对象（left/top/right/bottom 坐标）
        if (rectMap != null) {
            val left = (rectMap["left"] as? Double)?.toFloat()
            val top = (rectMap["top"] as? Double)?.toFloat()
            val right = (rectMap["right"] as? Double)?.toFloat()
            val bottom = (rectMap["bottom"] as? Double)?.toFloat()

            // One present value is enough to use this format; absent sides default to the full
            // extent. Example: left 0.25, right 0.75 and no top or bottom give x 0.25, y 0, width
            // 0.5, height 1.
            if (left != null || right != null || top != null || bottom != null) {
                val rectLeft = (left ?: 0f).coerceIn(0f, 1f)
                val rectTop = (top ?: 0f).coerceIn(0f, 1f)
                val rectRight = (right ?: 1f).coerceIn(0f, 1f)
                val rectBottom = (bottom ?: 1f).coerceIn(0f, 1f)
                // If right ends up left of left, the width is clamped to 0 instead of becoming
                // negative.
                return LayerRect(
                    x = rectLeft,
                    y = rectTop,
                    width = (rectRight - rectLeft).coerceAtLeast(0f),
                    height = (rectBottom - rectTop).coerceAtLeast(0f),
                )
            }

            // 格式 2：rect 对象（x/y/width/height）
            val rx = (rectMap["x"] as? Double)?.toFloat()
            val ry = (rectMap["y"] as? Double)?.toFloat()
            val rw = (rectMap["width"] as? Double)?.toFloat()
            val rh = (rectMap["height"] as? Double)?.toFloat()

            // Unlike the edge format and the pixel format, width and height here have only a lower
            // bound, so a value of 1.5 passes through unchanged.
            if (rx != null || ry != null || rw != null || rh != null) {
                return LayerRect(
                    x = (rx ?: 0f).coerceIn(0f, 1f),
                    y = (ry ?: 0f).coerceIn(0f, 1f),
                    width = (rw ?: 1f).coerceAtLeast(0f),
                    height = (rh ?: 1f).coerceAtLeast(0f),
                )
            }
        }

        // 格式 3：旧像素格式 x, y, w, h（最常见的旧数据格式）
        val px = (item["x"] as? Double)?.toInt() ?: 0
        val py = (item["y"] as? Double)?.toInt() ?: 0
        val pw = (item["w"] as? Double)?.toInt() ?: canvasWidth
        val ph = (item["h"] as? Double)?.toInt() ?: canvasHeight

        // Example on a 1920x1080 canvas: x 960, w 960 gives x 0.5 and width 0.5; a width of 2400
        // px would be capped at 1.0.
        return LayerRect(
            x = (px.toFloat() / canvasWidth).coerceIn(0f, 1f),
            y = (py.toFloat() / canvasHeight).coerceIn(0f, 1f),
            width = (pw.toFloat() / canvasWidth).coerceIn(0f, 1f),
            height = (ph.toFloat() / canvasHeight).coerceIn(0f, 1f),
        )
    }

    // ═══════════════════════════════════════════════════════════
    // 内部：加载所有模板（仅 "template_" 前缀的 key）
    // ═══════════════════════════════════════════════════════════

    /**
     * 从 SharedPreferences 中加载所有新格式模板。
     *
     * 新格式的 key 以 "template_" 前缀标识。
     * 旧格式数据存储在单独的 "mode" 文件中，不在此处加载。
     */
    private fun loadAllFromPrefs(): List<LayerTemplate> {
        // Templates come back in the iteration order of prefs.all; no sorting is applied.
        val allEntries = prefs.all
        val templateKeys = allEntries.entries
            .filter { (key, _) -> key.startsWith(PREFS_KEY_PREFIX) }

        val templates = templateKeys.mapNotNull { (key, value) ->
            val json = value as? String ?: return@mapNotNull null
            try {
                val template = LayerTemplate.fromJson(json, gson)
                // 字段级清洗：修复无效的 rect 值
                sanitizeTemplate(template)
            } catch (e: Exception) {
                // Only the first 200 characters of the JSON are logged, and the broken key stays
                // in storage, so it is skipped again on every reload.
                Timber.w(e, "Failed to deserialize template key=$key json=${json.take(200)}")
                null
            }
        }

        // A gap between the two counts shows how many prefixed keys failed to parse.
        Timber.d("loadAllFromPrefs: ${templateKeys.size} keys, ${templates.size} parsed OK")
        return templates
    }

    // ═══════════════════════════════════════════════════════════
    // 内部：模板字段清洗（防御性处理无效数据）
    // ═══════════════════════════════════════════════════════════

    /**
     * 修复无效的图层矩形值（NaN → 0f）、超出范围（clamp 到 0-1）、负值等问题。
     *
     * 防线：
     * 1. clamp x,y 到 [0.0, 1.0]
     * 2. clamp width,height 到 [0.0, +∞)
     * 3. NaN → 0f
     */
    private fun sanitizeTemplate(template: LayerTemplate): LayerTemplate {
        // Layers keep their order and non-rect fields; only the rect of an invalid layer is
        // replaced.
        val sanitized = template.layers.map { layer ->
            val r = layer.rect
            // Infinite values fail the range check for x and y and are clamped to 0 or 1, while
            // positive infinity in width or height is still accepted as valid.
            val valid = !r.x.isNaN() && !r.y.isNaN() && !r.width.isNaN() && !r.height.isNaN() &&
                    r.x in 0f..1f && r.y in 0f..1f && r.width >= 0f && r.height >= 0f
            if (valid) {
                layer
            } else {
                // Example: x 1.4, y -0.2 and width NaN become x 1, y 0 and width 0, while a valid
                // height is kept.
                layer.copy(
                    rect = LayerRect(
                        x = if (r.x.isNaN()) 0f else r.x.coerceIn(0f, 1f),
                        y = if (r.y.isNaN()) 0f else r.y.coerceIn(0f, 1f),
                        width = if (r.width.isNaN()) 0f else r.width.coerceAtLeast(0f),
                        height = if (r.height.isNaN()) 0f else r.height.coerceAtLeast(0f),
                    )
                )
            }
        }
        // A new template is built from the name, orientation and cleaned layers every time, even
        // when no layer needed changes.
        return LayerTemplate(
            name = template.name,
            orientation = template.orientation,
            layers = sanitized,
        )
    }

    // ═══════════════════════════════════════════════════════════
    // 常量
    // ═══════════════════════════════════════════════════════════

    companion object {
        /** SharedPreferences 文件名 */
        private const val PREFS_NAME = "pridevia_templates"

        /** 新格式模板的 key 前缀 */
        private const val PREFS_KEY_PREFIX = "template_"
    }
}
