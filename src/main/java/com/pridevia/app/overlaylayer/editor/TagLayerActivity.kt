/*
 * Lets the user edit a single image overlay config. The activity reads an ImageLayerConfig from
 * the launching intent, or builds a default one. The template grid, seek bars, step buttons, D-pad
 * and scroll spinner all change that one shared object, and after each change it is pushed to the
 * preview view group. Choosing the add tile opens the system image picker; onActivityResult copies
 * the picked image into app storage, writes it into the config and inserts a Custom tile into the
 * adapter. Confirm copies the bar values back and returns the config as the "data" extra with
 * RESULT_OK, while back finishes without setting a result.
 */
package com.pridevia.app.overlaylayer.editor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pridevia.app.overlaylayer.config.ImageLayerConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup
import androidx.appcompat.app.AppCompatActivity
import app.overlay.OverlayUtils

import java.io.File
import java.io.FileOutputStream

import live.yidaobo.app.R

/**
 * 台标编辑页.
 *
 *  - 顶部: 台标模板列表 (RecyclerView + TagTemplateAdapter), 包含 8 个内置台标 + 1 个 "上传" 占位;
 *          用户点 "上传" 后调起系统 ACTION_PICK 选图, 选完把图拷到 files/tag_logos/
 *  - 中部: DiaplayLayerViewGroup 预览
 *  - 底部: 大小 + 透明度 双滑条, 平移 D-pad, 滚动方式选择
 *
 * 入参: Intent 携带 data: ImageLayerConfig (初始配置);
 *  - localValueId > 0  → 内置模板
 *  - 否则              → value 字段是图片 URI
 *
 * 返回: 修改后的 ImageLayerConfig, 通过 Intent setResult RESULT_OK 返回给调用方.
 */
class TagLayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that ties the picker launched in pickCustomImage to its result in
         * onActivityResult.
         */
        private const val REQ_PICK_IMAGE = 2001
    }

    /** 模板列表项: 内置 (drawable resId) 或 用户自定义 (uri) 或 "上传". */
    sealed class TagItem {
        data class BuiltIn(val resId: Int) : TagItem()
        /**
         * Width and height come from the bounds decode in onActivityResult and are copied into the
         * config whenever this tile is chosen.
         */
        data class Custom(val uri: Uri, val width: Int, val height: Int) : TagItem()
        object Add : TagItem()
    }

    /**
     * One mutable config shared by every handler; it is null only until loadConfig, which always
     * assigns it.
     */
    private var config: ImageLayerConfig? = null
    private lateinit var tagAdapter: TagTemplateAdapter
    private lateinit var seekSize: SeekBar
    private lateinit var seekAlpha: SeekBar
    /**
     * Nullable so onDestroy can drop the reference after releasing the view.
     */
    private var previewGroup: DiaplayLayerViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_editor)

        // 1) 读入初始配置
        loadConfig()

        // 2) 台标模板列表
        val rv = findViewById<RecyclerView>(R.id.ol_tag_rv_templates)
        // Four columns, so the eight built-ins plus the add tile fill three rows until custom
        // tiles are inserted.
        rv.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 4)
        tagAdapter = TagTemplateAdapter { item ->
            when (item) {
                is TagItem.BuiltIn -> {
                    // 内置模板: 写入 resId, value 置空
                    val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    android.graphics.BitmapFactory.decodeResource(resources, item.resId, opts)
                    // A built-in choice stores the drawable id in localValueId and overwrites
                    // value, while a custom choice sets localValueId to 0 and stores the URI
                    // string; the two fields together say which source the config uses.
                    config?.localValueId = item.resId
                    config?.value = ""
                    if (opts.outWidth > 0 && opts.outHeight > 0) {
                        config?.originalWidth = opts.outWidth
                        config?.originalHeight = opts.outHeight
                    }
                    refreshPreview()
                }
                is TagItem.Custom -> {
                    // 用户自定义: 写 value=uri string
                    config?.localValueId = 0
                    config?.value = item.uri.toString()
                    config?.originalWidth = item.width
                    config?.originalHeight = item.height
                    refreshPreview()
                }
                TagItem.Add -> {
                    // 上传: 调起系统选图 ACTION_PICK
                    pickCustomImage()
                }
            }
        }
        rv.adapter = tagAdapter

        // 3) 滑条
        seekSize = findViewById(R.id.ol_tag_size)
        seekAlpha = findViewById(R.id.ol_tag_alpha)

        // 4) 滚动方式 Spinner
        val spinner = findViewById<Spinner>(R.id.ol_tag_scroll_spinner)
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf("不滚动", "水平滚动", "垂直滚动")
        )
        // The spinner position is the scrollOrientation value itself: 0 no scroll, 1 horizontal, 2
        // vertical, in the order of the array above; a null config falls back to 0.
        spinner.setSelection(config?.scrollOrientation ?: 0)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                config?.scrollOrientation = pos
                refreshPreview()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // 5) 按钮
        findViewById<TextView>(R.id.ol_tag_size_minus).setOnClickListener { seekSize.progress = (seekSize.progress - 10).coerceAtLeast(0); refreshPreview() }
        findViewById<TextView>(R.id.ol_tag_size_plus).setOnClickListener { seekSize.progress = (seekSize.progress + 10).coerceAtMost(seekSize.max); refreshPreview() }
        findViewById<TextView>(R.id.ol_tag_alpha_minus).setOnClickListener { seekAlpha.progress = (seekAlpha.progress - 10).coerceAtLeast(0); refreshPreview() }
        findViewById<TextView>(R.id.ol_tag_alpha_plus).setOnClickListener { seekAlpha.progress = (seekAlpha.progress + 10).coerceAtMost(seekAlpha.max); refreshPreview() }

        // Each press moves xScale or yScale by 0.02. Down and right clamp to 0..1, while up and
        // left only clamp at 0, e.g. yScale 0.01 up gives -0.01, which becomes 0.
        val dpadStep = { v: View ->
            val step = 0.02f
            when (v.id) {
                R.id.ol_tag_dpad_up -> config?.let { it.yScale = (it.yScale - step).coerceAtLeast(0f) }
                R.id.ol_tag_dpad_down -> config?.let { it.yScale = (it.yScale + step).coerceIn(0f, 1f) }
                R.id.ol_tag_dpad_left -> config?.let { it.xScale = (it.xScale - step).coerceAtLeast(0f) }
                R.id.ol_tag_dpad_right -> config?.let { it.xScale = (it.xScale + step).coerceIn(0f, 1f) }
            }
            refreshPreview()
        }
        findViewById<View>(R.id.ol_tag_dpad_up).setOnClickListener(dpadStep)
        findViewById<View>(R.id.ol_tag_dpad_down).setOnClickListener(dpadStep)
        findViewById<View>(R.id.ol_tag_dpad_left).setOnClickListener(dpadStep)
        findViewById<View>(R.id.ol_tag_dpad_right).setOnClickListener(dpadStep)

        findViewById<TextView>(R.id.ol_tag_back_text).setOnClickListener { finish() }
        findViewById<TextView>(R.id.ol_tag_ok_text).setOnClickListener { commitAndFinish() }

        // 6) 预览容器: 一次性创建 DiaplayLayerViewGroup
        val container = findViewById<android.widget.FrameLayout>(R.id.ol_tag_preview_container)
        // Created once and reused; refreshPreview only swaps its layerConfigs list. Handlers that
        // fire before this line skip the preview through the null-safe call.
        previewGroup = DiaplayLayerViewGroup(this).also {
            container.addView(it, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        // 7) 滑条 listener: 任一滑条变化都同步大小和透明度
        val seekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) {
                config?.sizeScale = seekSize.progress / 100f
                config?.alpha = seekAlpha.progress / 255f
                refreshPreview()
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {}
            override fun onStopTrackingTouch(p0: SeekBar?) {}
        }
        seekSize.setOnSeekBarChangeListener(seekListener)
        seekAlpha.setOnSeekBarChangeListener(seekListener)

        // Runs after the listeners are attached, so setting the bars here also writes their values
        // back into config through seekListener.
        applyConfigToForm()
    }

    override fun onDestroy() {
        // Releases the preview before the reference is cleared and the activity is torn down.
        previewGroup?.release()
        previewGroup = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only picker results that carry a data URI are handled; a cancelled pick leaves config
        // and the grid unchanged.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data?.data != null) {
            val picked = data.data!!
            // If the local copy cannot be made, the picker URI itself is stored.
            val uri = persistTagLocally(picked) ?: picked
            // 取一下尺寸 (decodeStream JustDecodeBounds)
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Dimensions are read from the picker URI, not from the copied file.
            contentResolver.openInputStream(picked)?.use { stream ->
                android.graphics.BitmapFactory.decodeStream(stream, null, opts)
            }
            config?.localValueId = 0
            config?.value = uri.toString()
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                config?.originalWidth = opts.outWidth
                config?.originalHeight = opts.outHeight
            }
            // The new tile gets the same URI and size that were just written into config.
            tagAdapter.addCustom(uri, opts.outWidth, opts.outHeight)
            refreshPreview()
        }
    }

    // 系统选图: ACTION_PICK
    private fun pickCustomImage() {
        val intent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQ_PICK_IMAGE)
    }

    // 选完之后把图拷到 files/tag_logos/
    private fun persistTagLocally(srcUri: Uri): Uri? { return try {
        val dstDir = File(filesDir.absolutePath + "/tag_logos").apply { mkdirs() }
        // The MIME subtype picks the extension: "image/png" gives "png", while an unknown or null
        // type gives "jpg".
        val subtype = contentResolver.getType(srcUri)?.substringAfter('/')
        val ext = when (subtype) {
            "gif" -> "gif"
            "png" -> "png"
            "webp" -> "webp"
            else -> "jpg"
        }
        // A millisecond timestamp names each copy, so repeated picks create separate files.
        val dst = File(dstDir, "tag_${System.currentTimeMillis()}.$ext")
        // A null stream makes the function return null, and any exception is printed and also
        // yields null.
        contentResolver.openInputStream(srcUri)?.use { input ->
            FileOutputStream(dst).use { out -> input.copyTo(out) }
        } ?: return null
        Uri.fromFile(dst)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    } }

    private fun refreshPreview() {
        // Forces display on and replaces the preview content with a list holding only this config.
        val cfg = config ?: return
        // 构造只含当前配置的预览
        cfg.display = true
        previewGroup?.layerConfigs = listOf(cfg)
    }

    private fun applyConfigToForm() {
        val cfg = config ?: return
        val alpha = cfg.alpha
        // sizeScale 1.0 maps to progress 100; 0.05 gives 5, clamped to 10; 3.0 gives 300, clamped
        // to 200. alpha 1.0 maps to 255.
        seekSize.progress = (cfg.sizeScale * 100).toInt().coerceIn(10, 200)
        seekAlpha.progress = (alpha * 255).toInt().coerceIn(0, 255)
        refreshPreview()
    }

    private fun loadConfig() {
        // From API 33 the config comes through OverlayUtils. Older versions read the "data" extra
        // with a safe cast, so a missing or wrong-typed extra yields null and the default below.
        val raw: ImageLayerConfig? = if (android.os.Build.VERSION.SDK_INT >= 33) {
            OverlayUtils.getImageLayerConfig(intent) as ImageLayerConfig?
        } else {
            @Suppress("DEPRECATION") intent.getSerializableExtra("data") as? ImageLayerConfig
        }
        // Default used when no config was passed: the first built-in template near the top-left
        // corner, at full size and opacity.
        config = raw ?: ImageLayerConfig().apply {
            // 默认使用第一个内置台标
            localValueId = R.drawable.taibiao01
            originalWidth = 200
            originalHeight = 80
            xScale = 0.05f
            yScale = 0.05f
            sizeScale = 1f
            alpha = 1f
        }
    }

    private fun commitAndFinish() {
        val cfg = config ?: return
        // Derives sizeScale and alpha again from the bars so the result matches what the form
        // shows.
        cfg.sizeScale = seekSize.progress / 100f
        cfg.alpha = seekAlpha.progress / 255f
        val out = Intent()
        // Uses the same "data" key that loadConfig reads on older API levels.
        out.putExtra("data", cfg)
        setResult(RESULT_OK, out)
        finish()
    }

    // ---- RecyclerView Adapter ----
    class TagTemplateAdapter(
        private val onClick: (TagItem) -> Unit
    ) : RecyclerView.Adapter<TagTemplateAdapter.VH>() {
        /**
         * List order is display order; the Add item is kept last.
         */
        private val items: MutableList<TagItem> = java.util.ArrayList()

        init {
            // 8 个内置台标 + "上传"
            items += TagItem.BuiltIn(R.drawable.taibiao01)
            items += TagItem.BuiltIn(R.drawable.taibiao02)
            items += TagItem.BuiltIn(R.drawable.taibiao03)
            items += TagItem.BuiltIn(R.drawable.taibiao04)
            items += TagItem.BuiltIn(R.drawable.taibiao05)
            items += TagItem.BuiltIn(R.drawable.taibiao06)
            items += TagItem.BuiltIn(R.drawable.taibiao07)
            items += TagItem.BuiltIn(R.drawable.taibiao08)
            items += TagItem.Add
        }

        /**
         * Inserts before the Add tile so it stays at the end; with eight built-ins and no custom
         * tiles, Add is at 8, the custom tile goes to 8 and Add moves to 9.
         */
        fun addCustom(uri: Uri, width: Int, height: Int) {
            val custom = TagItem.Custom(uri, width, height)
            // 插在 "上传" 之前
            val pos = items.indexOfFirst { it is TagItem.Add }
            items.add(pos, custom)
            notifyItemInserted(pos)
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            // Every item type shares one layout, and the selection marker is hidden for all of
            // them.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_score_template, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(h: VH, pos: Int) {
            val item = items[pos]
            when (item) {
                is TagItem.BuiltIn -> {
                    h.icon.setImageResource(item.resId)
                    // Built-in labels are numbered from the adapter position, e.g. position 0 is
                    // shown as 台标1.
                    h.name.text = "台标${pos + 1}"
                    h.selected.visibility = View.GONE
                    h.itemView.setOnClickListener { onClick(item) }
                    // Clears the long-click listener because holders are recycled across item
                    // types, and a Custom holder leaves one behind.
                    h.itemView.setOnLongClickListener(null)
                }
                is TagItem.Custom -> {
                    h.icon.setImageURI(item.uri)
                    h.name.text = "自定义"
                    h.selected.visibility = View.GONE
                    h.itemView.setOnClickListener { onClick(item) }
                    h.itemView.setOnLongClickListener {
                        // 长按删除自定义
                        val p = items.indexOf(item)
                        if (p >= 0) {
                            items.removeAt(p)
                            notifyItemRemoved(p)
                        }
                        true
                    }
                }
                TagItem.Add -> {
                    h.icon.setImageResource(R.drawable.ic_add_box_48dp)
                    h.name.text = "上传"
                    h.selected.visibility = View.GONE
                    h.itemView.setOnClickListener { onClick(item) }
                    h.itemView.setOnLongClickListener(null)
                }
            }
        }

        /**
         * Caches the three child views of item_score_template so binding does not look them up
         * again.
         */
        class VH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ol_template_icon)
            val name: TextView = view.findViewById(R.id.ol_template_name)
            val selected: ImageView = view.findViewById(R.id.ol_template_selected)
        }
    }
}
