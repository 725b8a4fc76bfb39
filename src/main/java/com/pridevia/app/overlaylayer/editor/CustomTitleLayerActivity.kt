/*
 * Edits an overlay title config that holds one main title and one subtitle element, shows the
 * edits in a live preview, and returns the edited config to the caller. onCreate runs its steps in
 * a fixed order: load or build the config, bind views, add the preview, fill the template grid,
 * register listeners, and only then fill the form. mainElement and subElement point at objects
 * inside config.elements, so writing to them changes the config itself. The current text and color
 * fields keep the user's content when the element list is replaced by another template. Each edit
 * ends in refreshPreview, and commit copies the widget values into the config and sends it back
 * under the "data" key.
 */
package com.pridevia.app.overlaylayer.editor

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.overlay.OverlayUtils
import app.overlay.codec.DirectorLayerConfigCloner
import com.pridevia.app.overlaylayer.adapter.CustomTitleTemplateAdapter
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup
import utils.AppUtils

import java.io.Serializable

import live.yidaobo.app.R

/**
 * 自定义标题编辑页。
 */
class CustomTitleLayerActivity : AppCompatActivity() {

    /**
     * The config being edited. After loadConfig it is non-null, because a null or element-less
     * incoming config is replaced by a template or a built default.
     */
    private var config: CustomerTitleConfig? = null
    private var previewGroup: DiaplayLayerViewGroup? = null

    // UI 引用
    private lateinit var etMainTitle: EditText
    private lateinit var etSubTitle: EditText
    private lateinit var mainColorView: View
    private lateinit var subColorView: View
    private lateinit var seekMainSize: SeekBar
    private lateinit var seekSubSize: SeekBar
    private lateinit var seekScale: SeekBar
    private lateinit var seekAlpha: SeekBar
    private lateinit var templateAdapter: CustomTitleTemplateAdapter

    // 当前元素引用
    internal var mainElement: LayerTextElement? = null
    internal var subElement: LayerTextElement? = null
    /**
     * Holds the chosen main title color apart from any element, so switchTemplate can write it
     * into the new template's element.
     */
    internal var currentMainColor: Int = Color.WHITE
    internal var currentSubColor: Int = Color.WHITE
    /**
     * Mirrors the main title field and is kept up to date by its TextWatcher. switchTemplate
     * writes it back into the new template.
     */
    private var currentTitle: String = ""
    private var currentSubtitle: String = ""

    /**
     * applyConfigToForm must run after setupListeners. Its setText calls and progress assignments
     * go through the watchers and the seek listener, and those write the values back into the
     * elements.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_title_editor)
        loadConfig()
        bindViews()
        initPreview()
        initTemplateGrid()
        setupListeners()
        applyConfigToForm()  // 配置和监听器就绪后再填充 UI
    }

    private fun loadConfig() {
        // On API 33 and above the config is read through OverlayUtils with a non-safe cast. Older
        // versions read the "data" extra with a safe cast that yields null for any other type.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OverlayUtils.getCustomerTitleConfig(intent) as CustomerTitleConfig?
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("data") as? CustomerTitleConfig
        }
        // 初始缓存两个标题的内容和颜色，切换模板时复用
        mainElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_TITLE) as? LayerTextElement
        subElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_ATTACH_TITLE) as? LayerTextElement
        // The texts and colors are cached before config can be replaced below. When an element is
        // missing they fall back to an empty string and white.
        currentTitle = mainElement?.text.orEmpty()
        currentSubtitle = subElement?.text.orEmpty()
        currentMainColor = mainElement?.textColor ?: Color.WHITE
        currentSubColor = subElement?.textColor ?: Color.WHITE
        // This also covers a null config, because config?.elements is then null.
        if (config?.elements.isNullOrEmpty()) {
            val templates = AppUtils.getConfigList(this)
            config = if (templates.isNotEmpty()) {
                // The first entry of the template list is passed through cloneConfig, and the
                // result becomes the config.
                val clone = DirectorLayerConfigCloner.cloneConfig(templates[0]) as CustomerTitleConfig
                clone
            } else {
                // Used only when there is no template at all. It builds a 400x120 config with a
                // main title element (id 1, size 40) and a subtitle element (id 2, size 24).
                val fallback = CustomerTitleConfig()
                fallback.originalWidth = 400
                fallback.originalHeight = 120
                fallback.elements = mutableListOf(
                    LayerTextElement().apply {
                        id = 1
                        type = LayerElementType.TYPE_CUSTOM_TITLE
                        text = "标题"
                        textColor = Color.WHITE
                        textSize = 40f
                        xScale = 0.1f; yScale = 0.3f; maxWidthScale = 0.8f; heightScale = 0.4f
                    },
                    LayerTextElement().apply {
                        id = 2
                        type = LayerElementType.TYPE_CUSTOM_ATTACH_TITLE
                        text = ""
                        textColor = Color.WHITE
                        textSize = 24f
                        xScale = 0.1f; yScale = 0.7f; maxWidthScale = 0.8f; heightScale = 0.25f
                    }
                )
                fallback
            }
        }
        // 确保两个元素一定存在，不存在就新建并加入
        mainElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_TITLE) as? LayerTextElement
        if (mainElement == null) {
            mainElement = LayerTextElement().apply {
                id = 1
                type = LayerElementType.TYPE_CUSTOM_TITLE
                // An empty cached title gets the placeholder "标题" in the newly created element.
                text = currentTitle.ifEmpty { "标题" }
                textColor = currentMainColor
                textSize = 40f
                xScale = 0.1f; yScale = 0.3f; maxWidthScale = 0.8f; heightScale = 0.4f
            }
            config?.addOrUpdateElement(mainElement!!)
        }
        subElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_ATTACH_TITLE) as? LayerTextElement
        if (subElement == null) {
            subElement = LayerTextElement().apply {
                id = 2
                type = LayerElementType.TYPE_CUSTOM_ATTACH_TITLE
                text = currentSubtitle.ifEmpty { "" }
                textColor = currentSubColor
                textSize = 24f
                xScale = 0.1f; yScale = 0.7f; maxWidthScale = 0.8f; heightScale = 0.25f
            }
            config?.addOrUpdateElement(subElement!!)
        }
    }

    private fun bindViews() {
        etMainTitle = findViewById(R.id.ol_ct_main_title)
        etSubTitle = findViewById(R.id.ol_ct_sub_title)
        mainColorView = findViewById(R.id.ol_ct_main_color)
        subColorView = findViewById(R.id.ol_ct_sub_color)
        seekMainSize = findViewById(R.id.ol_ct_main_size)
        seekSubSize = findViewById(R.id.ol_ct_sub_size)
        seekScale = findViewById(R.id.ol_ct_scale)
        seekAlpha = findViewById(R.id.ol_ct_alpha)
    }

    private fun initPreview() {
        val container = findViewById<FrameLayout>(R.id.ol_ct_preview_container)
        val group = DiaplayLayerViewGroup(this)
        // The preview fills the container's width and takes the height it measures itself.
        container.addView(group, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
        previewGroup = group
    }

    private fun initTemplateGrid() {
        val grid = findViewById<RecyclerView>(R.id.ol_ct_template_grid)
        grid.layoutManager = GridLayoutManager(this, 3)
        templateAdapter = CustomTitleTemplateAdapter()
        grid.adapter = templateAdapter
        // The grid shows the list returned by AppUtils.getConfigList. switchTemplate fetches that
        // list again and looks up the clicked index in it, so both calls must return the entries
        // in the same order.
        templateAdapter.submitList(AppUtils.getConfigList(this))
        templateAdapter.onItemClick = { _, index ->
            switchTemplate(index)
        }
    }

    private fun applyConfigToForm() {
        // 以下两个 setText 会触发 TextWatcher，此时监听器已注册，会走 afterTextChanged → refreshPreview
        etMainTitle.setText(mainElement?.text.orEmpty())
        etSubTitle.setText(subElement?.text.orEmpty())

        setColorView(mainColorView, mainElement?.textColor ?: Color.WHITE)
        setColorView(subColorView, subElement?.textColor ?: Color.WHITE)
        // Sizes are clamped before they are shown. For example, a stored textSize of 150 becomes
        // progress 100. If that changes the progress, the seek listener writes 100f back into the
        // element.
        seekMainSize.progress = (mainElement?.textSize ?: 40f).toInt().coerceIn(10, 100)
        seekSubSize.progress = (subElement?.textSize ?: 24f).toInt().coerceIn(10, 80)
        // sizeScale maps onto 0–100, so 0.5 gives 50. Alpha maps onto 0–255, so 0.5 gives 127
        // because toInt drops the fraction.
        seekScale.progress = ((config?.sizeScale ?: 0.5f) * 100).toInt()
        seekAlpha.progress = ((config?.alpha ?: 1f) * 255).toInt()
        // This final refresh also covers the color swatches, which fire no listener, and any
        // setter that did not change a value.
        refreshPreview()
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.ol_ct_back_text).setOnClickListener { finish() }
        findViewById<TextView>(R.id.ol_ct_ok_text).setOnClickListener { commit() }

        // 颜色选择
        mainColorView.setOnClickListener {
            // The callback updates both the cached color and the element, so the choice survives a
            // template switch.
            showColorPicker(mainColorView) { color ->
                currentMainColor = color
                mainElement?.textColor = color
                setColorView(mainColorView, color)
                refreshPreview()
            }
        }
        subColorView.setOnClickListener {
            showColorPicker(subColorView) { color ->
                currentSubColor = color
                subElement?.textColor = color
                setColorView(subColorView, color)
                refreshPreview()
            }
        }

        // 文字输入
        etMainTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This also runs for the programmatic setText calls in applyConfigToForm and
            // switchTemplate, not only for typing.
            override fun afterTextChanged(s: Editable?) {
                currentTitle = s?.toString().orEmpty()
                mainElement?.text = currentTitle
                refreshPreview()
            }
        })
        etSubTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                currentSubtitle = s?.toString().orEmpty()
                subElement?.text = currentSubtitle
                refreshPreview()
            }
        })

        // SeekBar
        val listener = object : SeekBar.OnSeekBarChangeListener {
            // One listener serves all four bars and picks the bar by view id. fromUser is ignored,
            // so the +/- buttons and the form-filling code also go through here.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                when (seekBar?.id) {
                    R.id.ol_ct_main_size -> { mainElement?.textSize = progress.toFloat(); refreshPreview() }
                    R.id.ol_ct_sub_size -> { subElement?.textSize = progress.toFloat(); refreshPreview() }
                    // Progress 50 gives sizeScale 0.5, and progress 255 on the alpha bar gives
                    // alpha 1.0.
                    R.id.ol_ct_scale -> { config?.sizeScale = progress / 100f; refreshPreview() }
                    R.id.ol_ct_alpha -> { config?.alpha = progress / 255f; refreshPreview() }
                }
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            override fun onStopTrackingTouch(sb: SeekBar?) {}
        }
        seekMainSize.setOnSeekBarChangeListener(listener)
        seekSubSize.setOnSeekBarChangeListener(listener)
        seekScale.setOnSeekBarChangeListener(listener)
        seekAlpha.setOnSeekBarChangeListener(listener)

        // 大小、缩放、透明度 - / +
        findViewById<TextView>(R.id.ol_ct_main_minus).setOnClickListener {
            // Each button only moves the bar's progress, with a step of 5 for the size bars and 10
            // for scale and alpha. The seek listener then updates the model and the preview.
            seekMainSize.progress = (seekMainSize.progress - 5).coerceAtLeast(0)
        }
        findViewById<TextView>(R.id.ol_ct_main_plus).setOnClickListener {
            seekMainSize.progress = (seekMainSize.progress + 5).coerceAtMost(seekMainSize.max)
        }
        findViewById<TextView>(R.id.ol_ct_sub_minus).setOnClickListener {
            seekSubSize.progress = (seekSubSize.progress - 5).coerceAtLeast(0)
        }
        findViewById<TextView>(R.id.ol_ct_sub_plus).setOnClickListener {
            seekSubSize.progress = (seekSubSize.progress + 5).coerceAtMost(seekSubSize.max)
        }
        findViewById<TextView>(R.id.ol_ct_scale_minus).setOnClickListener {
            seekScale.progress = (seekScale.progress - 10).coerceAtLeast(0)
        }
        findViewById<TextView>(R.id.ol_ct_scale_plus).setOnClickListener {
            seekScale.progress = (seekScale.progress + 10).coerceAtMost(seekScale.max)
        }
        findViewById<TextView>(R.id.ol_ct_alpha_minus).setOnClickListener {
            seekAlpha.progress = (seekAlpha.progress - 10).coerceAtLeast(0)
        }
        findViewById<TextView>(R.id.ol_ct_alpha_plus).setOnClickListener {
            seekAlpha.progress = (seekAlpha.progress + 10).coerceAtMost(seekAlpha.max)
        }

        // 方向键移动位置
        val dpadListener = View.OnClickListener { v ->
            when (v.id) {
                // The D-pad moves the whole config by 0.02 on each press, and a null position
                // counts as 0. For example, yScale 0.01 moved up becomes −0.01 and is clamped to
                // 0. Moving down or right is also capped at 1.
                R.id.ol_ct_dpad_up -> config?.yScale = ((config?.yScale ?: 0f) - 0.02f).coerceAtLeast(0f)
                R.id.ol_ct_dpad_down -> config?.yScale = ((config?.yScale ?: 0f) + 0.02f).coerceIn(0f, 1f)
                R.id.ol_ct_dpad_left -> config?.xScale = ((config?.xScale ?: 0f) - 0.02f).coerceAtLeast(0f)
                R.id.ol_ct_dpad_right -> config?.xScale = ((config?.xScale ?: 0f) + 0.02f).coerceIn(0f, 1f)
            }
            refreshPreview()
        }
        findViewById<View>(R.id.ol_ct_dpad_up).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_ct_dpad_down).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_ct_dpad_left).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_ct_dpad_right).setOnClickListener(dpadListener)
    }

    private fun showColorPicker(view: View, onColor: (Int) -> Unit) {
        // colors and items are parallel arrays indexed by the dialog's "which", so both must keep
        // the same length and order (12 entries each).
        val colors = intArrayOf(
            Color.WHITE, Color.RED, 0xFFFF6200.toInt(), 0xFFFFCC00.toInt(),
            0xFF00CC00.toInt(), 0xFF0095FF.toInt(), 0xFF0033CC.toInt(),
            0xFF9900CC.toInt(), Color.WHITE, Color.BLACK,
            0xFF666666.toInt(), 0xFF999999.toInt()
        )
        val items = arrayOf("白", "红", "橙", "黄", "绿", "蓝", "深蓝", "紫", "纯白", "黑", "灰", "浅灰")
        AlertDialog.Builder(this)
            .setTitle("选择颜色")
            .setItems(items) { _, which ->
                val color = colors[which]
                // The swatch and the preview are updated here as well as in onColor.
                setColorView(view, color)
                onColor(color)
                refreshPreview()
            }
            .show()
    }

    /**
     * Draws a swatch with a 1px light-gray border and a 4dp corner radius. At density 2 that
     * radius is 8px.
     */
    internal fun setColorView(view: View, color: Int) {
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            setStroke(1, 0xFFCCCCCC.toInt())
            cornerRadius = resources.displayMetrics.density * 4
        }
        view.background = drawable
    }

    /**
     * Takes the template's size, ids and element styles, and keeps the config's position,
     * sizeScale and alpha. The cached texts and colors are then written into the new elements.
     */
    private fun switchTemplate(index: Int) {
        val all = AppUtils.getConfigList(this)
        // A stale or out-of-range index does nothing.
        if (index < 0 || index >= all.size) return
        val template = DirectorLayerConfigCloner.cloneConfig(all[index]) as CustomerTitleConfig
        // 复制模板的非内容数据（尺寸、元素 scale 等）
        config?.originalWidth = template.originalWidth
        config?.originalHeight = template.originalHeight
        config?.localValueId = template.localValueId
        config?.previewImageResourceId = template.previewImageResourceId
        // The elements now come from the template clone, so the old element references are stale
        // after this line.
        config?.elements = template.elements.toMutableList()
        // 重新取引用
        mainElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_TITLE) as? LayerTextElement
        subElement = config?.getElementByType(LayerElementType.TYPE_CUSTOM_ATTACH_TITLE) as? LayerTextElement
        // 把当前持有的内容和颜色写回新模板的元素
        mainElement?.text = currentTitle
        mainElement?.textColor = currentMainColor
        subElement?.text = currentSubtitle
        subElement?.textColor = currentSubColor
        // 刷新 UI
        etMainTitle.setText(currentTitle)
        etSubTitle.setText(currentSubtitle)
        setColorView(mainColorView, currentMainColor)
        setColorView(subColorView, currentSubColor)
        // Here the clamp ranges are 10–300 and 10–200, and the defaults are 80 and 60. A template
        // size of 120 becomes progress 120 unless the bar's own max is lower, and the listener
        // then writes the resulting progress back as the textSize.
        seekMainSize.progress = (mainElement?.textSize ?: 80f).toInt().coerceIn(10, 300)
        seekSubSize.progress = (subElement?.textSize ?: 60f).toInt().coerceIn(10, 200)
        refreshPreview()
    }

    /**
     * Does nothing when config is null. Otherwise it marks the config as displayed and gives the
     * preview a new one-item list on each call.
     */
    internal fun refreshPreview() {
        config?.let { cfg ->
            cfg.display = true
            previewGroup?.layerConfigs =
                listOf(cfg)
        }
    }

    /**
     * Reads the final values straight from the widgets, so the returned text sizes are always
     * whole numbers taken from the bar progress.
     */
    private fun commit() {
        // 同步 UI 到 config
        mainElement?.let { it.text = etMainTitle.text.toString(); it.textSize = seekMainSize.progress.toFloat() }
        subElement?.let { it.text = etSubTitle.text.toString(); it.textSize = seekSubSize.progress.toFloat() }
        config?.sizeScale = seekScale.progress / 100f
        config?.alpha = seekAlpha.progress / 255f
        val intent = Intent()
        // The config is returned under the same "data" key that loadConfig reads on older API
        // levels.
        intent.putExtra("data", config as Serializable)
        // Only this path sets RESULT_OK. The back button calls finish without setting a result.
        setResult(RESULT_OK, intent)
        finish()
    }
}
