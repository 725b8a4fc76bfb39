/*
 * Edits one time-display text layer. It reads a TextLayerConfig from the launching intent or
 * builds a default, binds spinners, seek bars, +/- buttons, a direction pad and a colour dialog to
 * it, and returns the edited config as the activity result. Every control ends in refreshPreview,
 * which first pulls size, alpha, colour and format back from the form through syncToConfig and
 * then writes the current time into the config's value. onCreate must run loadConfig before wiring
 * views and applyConfigToForm after every listener exists.
 */
package com.pridevia.app.overlaylayer.editor

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.pridevia.app.overlaylayer.config.TextLayerConfig
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import live.yidaobo.app.R

class TimeLayerActivity : AppCompatActivity() {

    /**
     * Null only until loadConfig runs; it then holds the intent's config or a default, and all
     * controls mutate this one object in place.
     */
    private var config: TextLayerConfig? = null
    private lateinit var previewGroup: DiaplayLayerViewGroup
    lateinit var tvSizeValue: TextView
    private lateinit var colorPreview: View

    /**
     * Format spinner positions map one to one onto these indices, and selectedFormatIdx points
     * into this array.
     */
    private val timeFormats = arrayOf(
        "yyyy-MM-dd HH:mm:ss",
        "MM-dd HH:mm:ss",
        "HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "MM/dd HH:mm:ss",
        "yyyy年MM月dd日 HH:mm:ss",
        "MM月dd日 HH:mm:ss",
    )
    /**
     * syncToConfig writes timeFormats[selectedFormatIdx] into the config, so this index, not the
     * config, decides the format on each refresh.
     */
    private var selectedFormatIdx = 0
    /**
     * syncToConfig copies this into textColor, so setting textColor on the config directly is
     * overwritten at the next refresh.
     */
    private var currentColor = Color.BLACK

    /**
     * Click handlers route through these helpers, which take the activity explicitly and reach
     * into its private state; each on* function forwards its arguments unchanged to a worker
     * below.
     */
    companion object {
        private fun onColorPreviewClick(activity: TimeLayerActivity, v: View) {
            openColorPicker(activity, v)
        }

        private fun onAlphaMinusClick(
            bar: SeekBar,
            activity: TimeLayerActivity,
            v: View
        ) {
            alphaMinus(bar, activity, v)
        }

        private fun onAlphaPlusClick(
            bar: SeekBar,
            activity: TimeLayerActivity,
            v: View
        ) {
            alphaPlus(bar, activity, v)
        }

        private fun onBackClick(activity: TimeLayerActivity, v: View) {
            finishActivity(activity, v)
        }

        private fun onSizePlusClick(
            bar: SeekBar,
            activity: TimeLayerActivity,
            v: View
        ) {
            sizePlus(bar, activity, v)
        }

        private fun onSizeMinusClick(
            bar: SeekBar,
            activity: TimeLayerActivity,
            v: View
        ) {
            sizeMinus(bar, activity, v)
        }

        private fun onDpadClick(
            step: Float,
            activity: TimeLayerActivity,
            v: View
        ) {
            dpad(step, activity, v)
        }

        private fun onOkClick(activity: TimeLayerActivity, v: View) {
            commitAndFinishClick(activity, v)
        }

        private fun onColorSelected(
            activity: TimeLayerActivity,
            colors: IntArray,
            viewAdapter: DialogInterface?,
            which: Int
        ) {
            colorPicked(activity, colors, viewAdapter, which)
        }


        /**
         * Lowers the size bar by 5, floored at 0: progress 3 gives -2, stored as 0. Setting
         * progress also fires seekListener when the value changes, which syncs and refreshes too.
         */
        private fun sizeMinus(bar: SeekBar, activity: TimeLayerActivity, v: View) {
            val p = bar.progress - 5
            bar.progress = if (p < 0) 0 else p
            activity.tvSizeValue.text = bar.progress.toString()
            activity.refreshPreview()
        }

        /**
         * Raises the size bar by 5, capped at the bar's max, so a bar at max minus 2 lands exactly
         * on max.
         */
        private fun sizePlus(bar: SeekBar, activity: TimeLayerActivity, v: View) {
            val p = bar.progress + 5
            bar.progress = if (p > bar.max) bar.max else p
            activity.tvSizeValue.text = bar.progress.toString()
            activity.refreshPreview()
        }

        private fun alphaMinus(bar: SeekBar, activity: TimeLayerActivity, v: View) {
            val p = bar.progress - 10
            bar.progress = if (p < 0) 0 else p
            activity.refreshPreview()
        }

        private fun alphaPlus(bar: SeekBar, activity: TimeLayerActivity, v: View) {
            val p = bar.progress + 10
            bar.progress = if (p > bar.max) bar.max else p
            activity.refreshPreview()
        }

        /**
         * Nudges the layer in the config's 0..1 scale space. Up and left only floor at 0, down and
         * right clamp to 0..1: with step 0.05, yScale 0.02 moving up becomes 0 and xScale 0.98
         * moving right becomes 1. Other view ids change nothing but still refresh.
         */
        private fun dpad(step: Float, activity: TimeLayerActivity, v: View) {
            when (v.id) {
                R.id.ol_time_dpad_up -> activity.config?.let { it.yScale = (it.yScale - step).coerceAtLeast(0f) }
                R.id.ol_time_dpad_down -> activity.config?.let { it.yScale = (it.yScale + step).coerceIn(0f, 1f) }
                R.id.ol_time_dpad_left -> activity.config?.let { it.xScale = (it.xScale - step).coerceAtLeast(0f) }
                R.id.ol_time_dpad_right -> activity.config?.let { it.xScale = (it.xScale + step).coerceIn(0f, 1f) }
            }
            activity.refreshPreview()
        }

        private fun openColorPicker(activity: TimeLayerActivity, it: View) {
            activity.showColorPicker()
        }

        private fun finishActivity(activity: TimeLayerActivity, it: View) {
            activity.finish()
        }

        private fun commitAndFinishClick(activity: TimeLayerActivity, it: View) {
            activity.commitAndFinish()
        }

        /**
         * which is the dialog row index, and the rows are built from this same colors array, so
         * colors[which] is the tapped swatch; it is stored before syncToConfig so the sync copies
         * it into textColor.
         */
        private fun colorPicked(
            activity: TimeLayerActivity,
            colors: IntArray,
            viewAdapter: DialogInterface?,
            which: Int
        ) {
            activity.currentColor = colors[which]
            activity.colorPreview.setBackgroundColor(activity.currentColor)
            activity.syncToConfig()
            activity.refreshPreview()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_editor)

        // Runs before any view is set up because the scroll spinner's initial selection and
        // applyConfigToForm both read the loaded config.
        loadConfig()

        // 预览控件
        val previewContainer = findViewById<FrameLayout>(R.id.ol_time_preview_container)
        previewGroup = DiaplayLayerViewGroup(this)
        previewContainer.addView(
            previewGroup,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // ---- Spinner 初始化 ----
        val spinner = findViewById<Spinner>(R.id.ol_time_format_spinner)
        val spinnerAdapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, timeFormats.toList())
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter
        spinner.setSelection(selectedFormatIdx)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                pos: Int,
                id: Long
            ) {
                selectedFormatIdx = pos
                // Updates both the index and the config; the refresh then rewrites the config's
                // value with the current time in the new pattern.
                config?.textFormat = timeFormats[pos]
                refreshPreview()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ---- scrollOrientation Spinner ----
        val scrollSpinner = findViewById<Spinner>(R.id.ol_time_scroll_spinner)
        scrollSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf("不滚动", "水平滚动", "垂直滚动")
        )
        // Positions 0, 1 and 2 are stored directly as scrollOrientation, so the label order (none,
        // horizontal, vertical) defines what those values mean.
        scrollSpinner.setSelection(config?.scrollOrientation ?: 0)
        scrollSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                pos: Int,
                id: Long
            ) {
                config?.scrollOrientation = pos
                refreshPreview()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // ---- 大小调节 ----
        tvSizeValue = findViewById<TextView>(R.id.ol_time_size_value)
        colorPreview = findViewById<View>(R.id.ol_time_color_preview)
        val sizeSeek = findViewById<SeekBar>(R.id.ol_time_size)
        val alphaSeek = findViewById<SeekBar>(R.id.ol_time_alpha)

        findViewById<TextView>(R.id.ol_time_size_minus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    onSizeMinusClick(sizeSeek, this@TimeLayerActivity, it)
                }
            })
        findViewById<TextView>(R.id.ol_time_size_plus).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(it: View) {
                onSizePlusClick(sizeSeek, this@TimeLayerActivity, it)
            }
        })
        // ---- 透明度 -/+ ----
        findViewById<TextView>(R.id.ol_time_alpha_minus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    onAlphaMinusClick(alphaSeek, this@TimeLayerActivity, it)
                }
            })
        findViewById<TextView>(R.id.ol_time_alpha_plus)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    onAlphaPlusClick(alphaSeek, this@TimeLayerActivity, it)
                }
            })

        // ---- D-Pad ----
        val dpadListener = object : View.OnClickListener {
            override fun onClick(it: View) {
                onDpadClick(0.05f, this@TimeLayerActivity, it)
            }
        }
        // One listener serves all four pad buttons; dpad tells them apart by view id, and each
        // press moves 0.05 of the scale.
        findViewById<View>(R.id.ol_time_dpad_up).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_time_dpad_down).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_time_dpad_left).setOnClickListener(dpadListener)
        findViewById<View>(R.id.ol_time_dpad_right).setOnClickListener(dpadListener)

        // ---- 颜色选择 ----
        colorPreview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                onColorPreviewClick(this@TimeLayerActivity, it)
            }
        })

        // ---- SeekBar 变更监听 ----
        val seekListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                if (s === sizeSeek) tvSizeValue.text = p.toString()
                syncToConfig()
                refreshPreview()
            }

            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        }
        sizeSeek.setOnSeekBarChangeListener(seekListener)
        alphaSeek.setOnSeekBarChangeListener(seekListener)

        // ---- 底栏 ----
        findViewById<TextView>(R.id.ol_time_back_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                onBackClick(this@TimeLayerActivity, it)
            }
        })
        findViewById<TextView>(R.id.ol_time_ok_text).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                onOkClick(this@TimeLayerActivity, it)
            }
        })

        // Runs last so that setting the seek bars fires the already attached seekListener and the
        // first preview is drawn with every view in place.
        applyConfigToForm()
    }

    private fun loadConfig() {
        // From API 33 the typed getSerializableExtra is used; earlier the untyped one is cast with
        // as?, so an extra of another type counts as missing and the default below is built.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("data", TextLayerConfig::class.java)
        } else {
            intent.getSerializableExtra("data") as? TextLayerConfig
        }
        if (config == null) {
            config = TextLayerConfig().apply {
                textFormat = timeFormats[0]
                textColor = Color.WHITE
                textSize = 40f
                xScale = 0.05f
                yScale = 0.05f
                alpha = 255
                brightness = 1f
            }
        }
        // A stored format not in timeFormats, such as "HH:mm", gives -1 and falls back to index 0;
        // the next syncToConfig then replaces the config's format with the first pattern.
        val idx = timeFormats.indexOfFirst { it == config?.textFormat }
        selectedFormatIdx = if (idx >= 0) idx else 0
        currentColor = config?.textColor ?: Color.BLACK
    }

    private fun applyConfigToForm() {
        val c = config ?: return
        // Alpha is saved first because setting the size bar fires seekListener, whose syncToConfig
        // copies the alpha bar's still-default progress into c.alpha before it is restored below.
        val savedAlpha = c.alpha
        // Size is clamped to 10..150 before it reaches the bar, so a stored size of 5 puts the bar
        // at 10.
        findViewById<SeekBar>(R.id.ol_time_size).progress =
            c.textSize.toInt().coerceIn(10, 150)
        tvSizeValue.text = c.textSize.toInt().toString()
        findViewById<SeekBar>(R.id.ol_time_alpha).progress = savedAlpha.coerceIn(0, 255)
        colorPreview.setBackgroundColor(currentColor)
        refreshPreview()
    }

    /**
     * Size and alpha come from the bars, colour from currentColor and format from the selected
     * index; values set on these four config fields any other way are lost at the next call.
     */
    private fun syncToConfig() {
        val c = config ?: return
        c.textSize = findViewById<SeekBar>(R.id.ol_time_size).progress.toFloat()
        c.alpha = findViewById<SeekBar>(R.id.ol_time_alpha).progress
        c.textColor = currentColor
        c.textFormat = timeFormats[selectedFormatIdx]
    }

    /**
     * Syncs the form first and marks the layer displayed; when a format is set, value becomes the
     * current time in that pattern, and an invalid pattern makes SimpleDateFormat throw so
     * Date().toString() is shown instead. An empty format leaves value unchanged.
     */
    fun refreshPreview() {
        val c = config ?: return
        syncToConfig()
        c.display = true
        val format = c.textFormat
        if (format.isNotEmpty()) {
            val display = try {
                SimpleDateFormat(format, Locale.getDefault()).format(Date())
            } catch (_: Exception) {
                Date().toString()
            }
            c.value = display
        }
        // The preview's layer list is replaced with just this config on every call.
        previewGroup.layerConfigs = listOf(c)
    }

    private fun showColorPicker() {
        val colors = intArrayOf(
            Color.WHITE, Color.BLACK, Color.RED, Color.GREEN,
            Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
            Color.parseColor("#0095FF"), Color.parseColor("#FF6200"),
            Color.parseColor("#FFEB3B"), Color.parseColor("#AEEA00"),
        )
        val adapter = object : BaseAdapter() {
            override fun getCount() = colors.size
            override fun getItem(pos: Int) = colors[pos]
            override fun getItemId(pos: Int) = pos.toLong()
            override fun getView(pos: Int, cv: View?, parent: ViewGroup?): View {
                val v = cv
                    ?: LayoutInflater.from(this@TimeLayerActivity)
                        .inflate(android.R.layout.simple_list_item_1, parent, false)
                v.findViewById<TextView>(android.R.id.text1).apply {
                    text = "  ■  Color ${pos + 1}"
                    setTextColor(colors[pos])
                    // Black is the one colour given a light grey row background so its label stays
                    // visible; every other row stays transparent.
                    setBackgroundColor(if (colors[pos] == Color.BLACK) 0xFFDDDDDD.toInt() else Color.TRANSPARENT)
                    textSize = 16f
                    setPadding(32, 16, 16, 16)
                }
                return v
            }
        }
        AlertDialog.Builder(this)
            .setTitle("选择颜色")
            .setAdapter(adapter, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    onColorSelected(this@TimeLayerActivity, colors, dialog, which)
                }
            })
            .show()
    }

    /**
     * Syncs first so the returned config matches the form even if no refresh ran since the last
     * change; it goes back under the same "data" key that loadConfig reads.
     */
    private fun commitAndFinish() {
        syncToConfig()
        val c = config ?: return
        val ret = Intent()
        ret.putExtra("data", c)
        setResult(RESULT_OK, ret)
        finish()
    }

    /**
     * Releases the preview group however the activity ends, whether through back, OK or the
     * system.
     */
    override fun onDestroy() {
        super.onDestroy()
        previewGroup.release()
    }
}
