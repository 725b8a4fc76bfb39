/*
 * Hosts a full-screen editor that loads one overlay layer configuration from the launching intent
 * and lets the user change its text, style, size, scroll mode, colour, opacity, brightness and
 * position. onCreate finds every control, loads the config or a subclass default, fills the
 * controls with applyConfig and only then attaches listeners. Every listener ends in
 * refreshPreview, which copies the controls back into the same config object through writeBack and
 * hands it to an embedded preview group. That config object is therefore the shared state kept in
 * step with the widgets. OK writes back once more and returns the object under the "data" extra,
 * while back just finishes.
 */
package com.pridevia.app.overlaylayer.editor

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig
import com.pridevia.app.overlaylayer.config.LayerConfig
import com.pridevia.app.overlaylayer.config.TextLayerConfig
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup
import live.yidaobo.app.R

/**
 * Subclasses supply the title and the default config, and may send the text field to the time
 * format; the rest of the editing flow lives here.
 */
abstract class BaseLayerEditorActivity : AppCompatActivity() {

    lateinit var titleView: TextView
    lateinit var previewContainer: FrameLayout
    /**
     * Built in onCreate and added to the preview container; it is null until then, so
     * refreshPreview and onDestroy use safe calls.
     */
    private var previewGroup: DiaplayLayerViewGroup? = null

    lateinit var textEdit: EditText
    lateinit var boldBtn: TextView
    lateinit var italicBtn: TextView
    lateinit var underlineBtn: TextView

    lateinit var sizeSeek: SeekBar
    lateinit var sizeValueText: TextView
    lateinit var scrollSpinner: Spinner
    lateinit var verticalCheck: CheckBox

    /**
     * Holds the chosen colour outside any widget, because colour has no slider; writeBack copies
     * it into the config.
     */
    var currentColor: Int = Color.BLACK
    lateinit var colorPreview: View
    lateinit var brightnessSeek: SeekBar

    lateinit var alphaSeek: SeekBar

    lateinit var xSeek: SeekBar
    lateinit var ySeek: SeekBar

    lateinit var dpadUp: ImageView
    lateinit var dpadDown: ImageView
    lateinit var dpadLeft: ImageView
    lateinit var dpadRight: ImageView

    /**
     * Working copy edited in place: refreshPreview writes every control change into it, and this
     * same instance is returned on OK.
     */
    var config: LayerConfig? = null
    /**
     * Style toggles are kept as flags because the bold, italic and underline controls are plain
     * TextViews whose only visible state is their colour.
     */
    private var isBoldState = false
    private var isItalicState = false
    private var isUnderlineState = false
    /**
     * Read from the launch intent's "isLandSpace" extra, and false when that extra is missing.
     */
    var isLandSpace = false

    abstract fun editorTitle(): String
    /**
     * Used when the intent has no "data" extra, or has one that is not a LayerConfig.
     */
    abstract fun defaultConfig(): LayerConfig

    /**
     * When true, writeBack stores the text field in a TextLayerConfig's textFormat instead of its
     * value.
     */
    open fun isTimeEditor(): Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_overlay_layer_editor)

        titleView = findViewById(R.id.ol_editor_title)
        previewContainer = findViewById(R.id.ol_editor_preview_container)

        textEdit = findViewById(R.id.ol_editor_text)
        boldBtn = findViewById(R.id.ol_editor_bold)
        italicBtn = findViewById(R.id.ol_editor_italic)
        underlineBtn = findViewById(R.id.ol_editor_underline)

        sizeSeek = findViewById(R.id.ol_editor_size)
        sizeValueText = findViewById(R.id.ol_editor_size_value)
        scrollSpinner = findViewById(R.id.ol_editor_scroll_spinner)
        verticalCheck = findViewById(R.id.ol_editor_vertical)

        colorPreview = findViewById(R.id.ol_editor_color_preview)
        brightnessSeek = findViewById(R.id.ol_editor_brightness)

        alphaSeek = findViewById(R.id.ol_editor_alpha)

        xSeek = findViewById(R.id.ol_editor_x)
        ySeek = findViewById(R.id.ol_editor_y)

        dpadUp = findViewById(R.id.ol_editor_dpad_up)
        dpadDown = findViewById(R.id.ol_editor_dpad_down)
        dpadLeft = findViewById(R.id.ol_editor_dpad_left)
        dpadRight = findViewById(R.id.ol_editor_dpad_right)

        isLandSpace = intent.getBooleanExtra("isLandSpace", false)

        // API 33 added the typed getSerializableExtra. On older versions the untyped call is cast
        // with as?, so a value of another type becomes null and falls through to defaultConfig.
        config = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("data", LayerConfig::class.java)
        } else {
            intent.getSerializableExtra("data") as? LayerConfig
        }
        if (config == null) {
            config = defaultConfig()
        }

        titleView.text = editorTitle()

        val group = DiaplayLayerViewGroup(this)
        previewContainer.addView(group, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        previewGroup = group

        // Positions 0, 1 and 2 are the scroll orientation values stored in the config; applyConfig
        // clamps the stored value into this range before selecting it.
        scrollSpinner.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item,
            arrayOf("不滚动", "水平滚动", "垂直滚动"))

        findViewById<TextView>(R.id.ol_editor_back_text)
            .setOnClickListener { onBackClicked(this, it) }
        findViewById<TextView>(R.id.ol_editor_ok_text)
            .setOnClickListener { onOkClicked(this, it) }

        // Order matters here. The controls are filled before any listener exists, because each
        // listener calls refreshPreview, whose writeBack would copy half-filled controls over the
        // config. The last call draws the first preview once everything is set.
        applyConfig(config!!)
        bindPlusMinusButtons()
        bindListeners()
        refreshPreview()
    }

    private fun bindPlusMinusButtons() {
        val sizeMinus = findViewById<TextView>(R.id.ol_editor_size_minus)
        val sizePlus = findViewById<TextView>(R.id.ol_editor_size_plus)
        val alphaMinus = findViewById<TextView>(R.id.ol_editor_alpha_minus)
        val alphaPlus = findViewById<TextView>(R.id.ol_editor_alpha_plus)

        sizeMinus.setOnClickListener { decreaseSize(this, it) }
        sizePlus.setOnClickListener { increaseSize(this, it) }
        alphaMinus.setOnClickListener { decreaseAlpha(this, it) }
        alphaPlus.setOnClickListener { increaseAlpha(this, it) }
    }

    /**
     * Copies a config into the controls. A config of any other type returns early, so the style
     * buttons, colour swatch and position sliders are left untouched as well.
     */
    open fun applyConfig(cfg: LayerConfig) {
        if (cfg is TextLayerConfig) {
            // Shows textFormat when one is set and the plain value otherwise; on the way back,
            // writeBack chooses the target by isTimeEditor instead.
            textEdit.setText(if (cfg.textFormat.isNotEmpty()) cfg.textFormat else cfg.value)
            textEdit.hint = if (cfg.textFormat.isNotEmpty()) "时间格式如 yyyy-MM-dd HH:mm:ss" else "输入文字"
            isBoldState = cfg.isBold
            isItalicState = cfg.isItalic
            isUnderlineState = cfg.isUnderLine
            // Size is truncated to a whole number and clamped to 0..150, so a textSize of 12.7
            // sets the slider to 12 and 200 sets it to 150.
            sizeSeek.progress = cfg.textSize.toInt().coerceIn(0, 150)
            sizeValueText.text = cfg.textSize.toInt().toString()
            scrollSpinner.setSelection(cfg.scrollOrientation.coerceIn(0, 2))
            verticalCheck.isChecked = cfg.isColume
            // The stored colour is shown as is. White is -1, so -1 is not treated as unset.
            currentColor = cfg.textColor
            alphaSeek.progress = cfg.alpha
            // Brightness is a fraction shown as a percent: 0.75 becomes 75, and values outside
            // 0..1 clamp to 0 or 100.
            brightnessSeek.progress = (cfg.brightness * 100).toInt().coerceIn(0, 100)
        } else if (cfg is CustomerTitleConfig) {
            // Only the first LayerTextElement is edited. With none, the field is empty, the size
            // defaults to 40 and the colour to black.
            val text = cfg.elements.filterIsInstance<LayerTextElement>().firstOrNull()
            textEdit.setText(text?.text ?: "")
            textEdit.hint = "输入标题文字"
            // Custom titles have no style flags, so all three toggles are reset to off.
            isBoldState = false
            isItalicState = false
            isUnderlineState = false
            sizeSeek.progress = (text?.textSize ?: 40f).toInt().coerceIn(0, 150)
            sizeValueText.text = sizeSeek.progress.toString()
            scrollSpinner.setSelection(cfg.scrollOrientation.coerceIn(0, 2))
            verticalCheck.isChecked = text?.isColume ?: false
            currentColor = text?.textColor ?: Color.BLACK
            // A custom title's alpha is a 0..1 fraction mapped onto 0..255. For example 0.5 gives
            // 127, and writeBack turns that back into 127/255, about 0.498.
            alphaSeek.progress = (cfg.alpha * 255).toInt().coerceIn(0, 255)
        } else {
            return
        }
        updateStyleButtons()
        colorPreview.setBackgroundColor(currentColor)

        // Positions are fractions shown as truncated percents, so 0.256 becomes 25.
        xSeek.progress = (cfg.xScale * 100).toInt()
        ySeek.progress = (cfg.yScale * 100).toInt()
    }

    private fun bindListeners() {
        boldBtn.setOnClickListener { toggleBold(this, it) }
        italicBtn.setOnClickListener { toggleItalic(this, it) }
        underlineBtn.setOnClickListener { toggleUnderline(this, it) }
        colorPreview.setOnClickListener { onColorPreviewClick(this, it) }

        // One listener serves all five sliders; only the size slider also copies its number into
        // the label.
        val sl = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (seekBar === sizeSeek) sizeValueText.text = progress.toString()
                refreshPreview()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        sizeSeek.setOnSeekBarChangeListener(sl)
        brightnessSeek.setOnSeekBarChangeListener(sl)
        alphaSeek.setOnSeekBarChangeListener(sl)
        xSeek.setOnSeekBarChangeListener(sl)
        ySeek.setOnSeekBarChangeListener(sl)

        textEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { refreshPreview() }
        })

        verticalCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            onVerticalChanged(this, buttonView, isChecked)
        }
        scrollSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                refreshPreview()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // All four arrows share one listener with step factor 4, and onDpadClick tells the
        // direction apart by view id.
        val clickListener = View.OnClickListener { v -> onDpadClick(4, this, v) }
        dpadUp.setOnClickListener(clickListener)
        dpadDown.setOnClickListener(clickListener)
        dpadLeft.setOnClickListener(clickListener)
        dpadRight.setOnClickListener(clickListener)
    }

    private fun updateStyleButtons() {
        // Active styles are drawn in green and inactive ones in dark gray.
        boldBtn.setTextColor(if (isBoldState) Color.parseColor("#00BC70") else Color.parseColor("#333333"))
        italicBtn.setTextColor(if (isItalicState) Color.parseColor("#00BC70") else Color.parseColor("#333333"))
        underlineBtn.setTextColor(if (isUnderlineState) Color.parseColor("#00BC70") else Color.parseColor("#333333"))
    }

    private fun showColorPicker() {
        // Fixed palette of twelve colours for the picker dialog; the tapped row index selects from
        // this same array in onColorSelected.
        val colors = intArrayOf(
            Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA,
            Color.parseColor("#0095FF"), Color.parseColor("#FF6200"),
            Color.parseColor("#FFEB3B"), Color.parseColor("#AEEA00")
        )
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = colors.size
            override fun getItem(position: Int): Int = colors[position]
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val color = colors[position]
                val view = convertView ?: LayoutInflater.from(this@BaseLayerEditorActivity)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)
                val text = view.findViewById<TextView>(android.R.id.text1)
                // Each row's text is drawn in its own colour so that it acts as a swatch.
                text.text = "  ■  Color " + (position + 1)
                text.setTextColor(color)
                // Black rows get a light gray background so the black text stays visible; all
                // other rows are transparent.
                text.setBackgroundColor(if (color == Color.BLACK) 0xFFDDDDDD.toInt() else 0)
                text.textSize = 16f
                text.setPadding(32, 16, 16, 16)
                return view
            }
        }
        AlertDialog.Builder(this)
            .setTitle("选择颜色")
            .setAdapter(adapter) { dialog, which -> onColorSelected(this, colors, dialog, which) }
            .show()
    }

    /**
     * Writes the controls into the config one last time so the result matches the screen, and does
     * nothing if config is null.
     */
    private fun commitAndFinish() {
        val cfg = config ?: return
        writeBack(cfg)
        val intent = Intent()
        // The whole config travels back as a Serializable under the same "data" key it arrived
        // with.
        intent.putExtra("data", cfg)
        setResult(RESULT_OK, intent)
        finish()
    }

    companion object {
        @JvmStatic
        fun onBackClicked(editor: BaseLayerEditorActivity, v: View) {
            // Finishes without setResult, so the caller gets the default cancelled result and the
            // edited config is not returned.
            editor.finish()
        }

        @JvmStatic
        fun onOkClicked(editor: BaseLayerEditorActivity, v: View) {
            editor.commitAndFinish()
        }

        @JvmStatic
        fun toggleBold(editor: BaseLayerEditorActivity, v: View) {
            // Flips the flag, recolours the button and redraws the preview; the other two toggles
            // repeat the same three steps.
            editor.isBoldState = !editor.isBoldState
            editor.updateStyleButtons()
            editor.refreshPreview()
        }

        @JvmStatic
        fun toggleItalic(editor: BaseLayerEditorActivity, v: View) {
            editor.isItalicState = !editor.isItalicState
            editor.updateStyleButtons()
            editor.refreshPreview()
        }

        @JvmStatic
        fun toggleUnderline(editor: BaseLayerEditorActivity, v: View) {
            editor.isUnderlineState = !editor.isUnderlineState
            editor.updateStyleButtons()
            editor.refreshPreview()
        }

        @JvmStatic
        fun onColorPreviewClick(editor: BaseLayerEditorActivity, v: View) {
            editor.showColorPicker()
        }

        @JvmStatic
        fun onVerticalChanged(editor: BaseLayerEditorActivity, buttonView: CompoundButton, isChecked: Boolean) {
            editor.refreshPreview()
        }

        @JvmStatic
        fun onDpadClick(value: Int, editor: BaseLayerEditorActivity, v: View) {
            // With factor 4, each press moves the position by 0.012 of its range.
            val step = value * 0.003f
            when (v.id) {
                // Up and left lower the value with a floor of 0, while down and right raise it
                // within 0..1.
                R.id.ol_editor_dpad_up -> editor.config?.let { it.yScale = (it.yScale - step).coerceAtLeast(0f) }
                R.id.ol_editor_dpad_down -> editor.config?.let { it.yScale = (it.yScale + step).coerceIn(0f, 1f) }
                R.id.ol_editor_dpad_left -> editor.config?.let { it.xScale = (it.xScale - step).coerceAtLeast(0f) }
                R.id.ol_editor_dpad_right -> editor.config?.let { it.xScale = (it.xScale + step).coerceIn(0f, 1f) }
            }
            // The sliders then take the new position as truncated percents, and writeBack reads
            // the position back from them. The stored value therefore snaps to whole percents:
            // 0.50 plus 0.012 is 0.512, the slider shows 51 and the config ends at 0.51.
            editor.xSeek.progress = ((editor.config?.xScale ?: 0f) * 100).toInt()
            editor.ySeek.progress = ((editor.config?.yScale ?: 0f) * 100).toInt()
            editor.refreshPreview()
        }

        @JvmStatic
        fun decreaseSize(editor: BaseLayerEditorActivity, v: View) {
            // Steps down by 5 with a floor of 0, so 3 goes to 0.
            editor.sizeSeek.progress = (editor.sizeSeek.progress - 5).coerceAtLeast(0)
            editor.sizeValueText.text = editor.sizeSeek.progress.toString()
            editor.refreshPreview()
        }

        @JvmStatic
        fun increaseSize(editor: BaseLayerEditorActivity, v: View) {
            // The ceiling is the slider's own max, not a fixed number.
            editor.sizeSeek.progress = (editor.sizeSeek.progress + 5).coerceAtMost(editor.sizeSeek.max)
            editor.sizeValueText.text = editor.sizeSeek.progress.toString()
            editor.refreshPreview()
        }

        @JvmStatic
        fun decreaseAlpha(editor: BaseLayerEditorActivity, v: View) {
            // Alpha moves in steps of 10 on the slider's scale.
            editor.alphaSeek.progress = (editor.alphaSeek.progress - 10).coerceAtLeast(0)
            editor.refreshPreview()
        }

        @JvmStatic
        fun increaseAlpha(editor: BaseLayerEditorActivity, v: View) {
            editor.alphaSeek.progress = (editor.alphaSeek.progress + 10).coerceAtMost(editor.alphaSeek.max)
            editor.refreshPreview()
        }

        @JvmStatic
        fun onColorSelected(editor: BaseLayerEditorActivity, colors: IntArray, dialog: DialogInterface, which: Int) {
            // which is the tapped row, and it is also the index into the palette array the adapter
            // was built from.
            editor.currentColor = colors[which]
            editor.colorPreview.setBackgroundColor(editor.currentColor)
            editor.refreshPreview()
        }
    }

    /**
     * Copies the controls into the given config in place, and is open for subclasses. Only
     * TextLayerConfig and CustomerTitleConfig receive text and style fields, but every config gets
     * its position from the sliders.
     */
    open fun writeBack(cfg: LayerConfig) {
        val text = textEdit.text.toString()
        if (cfg is TextLayerConfig) {
            // Time editors store the typed text as a format pattern; all other editors store it as
            // the literal value.
            if (isTimeEditor()) cfg.textFormat = text else cfg.value = text
            cfg.isBold = isBoldState
            cfg.isItalic = isItalicState
            cfg.isUnderLine = isUnderlineState
            cfg.textSize = sizeSeek.progress.toFloat()
            cfg.scrollOrientation = scrollSpinner.selectedItemPosition
            cfg.isColume = verticalCheck.isChecked
            cfg.textColor = currentColor
            cfg.alpha = alphaSeek.progress
            // Turns the brightness percent back into a fraction, so 75 becomes 0.75.
            cfg.brightness = brightnessSeek.progress.toFloat() / 100
        } else if (cfg is CustomerTitleConfig) {
            val textEl = cfg.elements.filterIsInstance<LayerTextElement>().firstOrNull()
            // Without a text element, the typed text, size, vertical flag and colour are not
            // stored for this type.
            if (textEl != null) {
                textEl.text = text
                textEl.textSize = sizeSeek.progress.toFloat()
                textEl.isColume = verticalCheck.isChecked
                textEl.textColor = currentColor
            }
            cfg.scrollOrientation = scrollSpinner.selectedItemPosition
            cfg.alpha = alphaSeek.progress / 255f
        }
        // Position always comes from the sliders, so a finer value set earlier is replaced by its
        // whole-percent form.
        cfg.xScale = xSeek.progress / 100f
        cfg.yScale = ySeek.progress / 100f
    }

    /**
     * Runs after every control change and mutates the shared config, not a copy, so the preview
     * and the eventual result are the same object.
     */
    private fun refreshPreview() {
        val cfg = config ?: return
        writeBack(cfg)
        // Forces the layer visible, and because this flag is set on the returned object itself,
        // the config sent back on OK also has display set to true.
        cfg.display = true
        previewGroup?.layerConfigs = listOf(cfg)
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Releases the preview group's resources when the activity is destroyed.
        previewGroup?.release()
    }
}
