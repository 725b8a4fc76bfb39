/*
 * Edits one ScoreConfig in place and previews it live. onCreate takes the config from the "data"
 * extra or clones the first template, wires the controls to listener objects that call back into
 * the companion-object handlers, then binds the values and draws the preview. Most handlers change
 * the shared config field and end with refreshPreview, which hands that config to the preview
 * group as its only layer. Choosing a template swaps config for a new clone and reruns
 * bindControls, which also rebuilds the listeners that hold a config reference. OK returns the
 * edited config as the result; back just finishes.
 */
package com.pridevia.app.overlaylayer.editor

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import app.overlay.OverlayUtils
import app.overlay.codec.DirectorLayerConfigCloner
import com.pridevia.app.overlaylayer.adapter.ScoreTemplateAdapter
import com.pridevia.app.overlaylayer.bean.LayerElementType
import com.pridevia.app.overlaylayer.bean.LayerTextElement
import com.pridevia.app.overlaylayer.config.CountDownType
import com.pridevia.app.overlaylayer.config.ScoreConfig
import com.pridevia.app.overlaylayer.config.ScoreCountRules
import com.pridevia.app.overlaylayer.config.ScoreMode
import com.pridevia.app.overlaylayer.config.ScoreTemplateStyleRules
import com.pridevia.app.overlaylayer.config.ScoreType
import com.pridevia.app.overlaylayer.dialog.ScoreAdjustDialog
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup
import live.yidaobo.app.R

/**
 * 计分板编辑页：模板（每种运动一个）、队名、标题、单位、双分、计时方式与时长、队标、透明度。
 * 入参 data: ScoreConfig（可无）、isLandSpace；确定时以 RESULT_OK 返回 data。
 */
class ScoreLayerActivity : AppCompatActivity() {

    /**
     * The one config under edit: handlers change it in place, applyTemplate replaces it, and
     * onOkClick returns it. It is null only until onCreate assigns it, and every handler returns
     * early on null.
     */
    var config: ScoreConfig? = null
    private var previewGroup: DiaplayLayerViewGroup? = null
    /**
     * Built once per activity; templates[0] is the fallback config, and the list order is what the
     * adapter's selected index refers to.
     */
    private val templates = scoreTemplates()
    private lateinit var templateList: RecyclerView
    private lateinit var templateAdapter: ScoreTemplateAdapter
    private lateinit var tvMainName: TextView
    private lateinit var tvVisitName: TextView
    private lateinit var tvTitle: TextView
    private lateinit var tvCountDown: TextView
    private lateinit var tvInjuryTime: TextView
    private lateinit var etUnit: EditText
    private lateinit var etVisitUnit: EditText
    /**
     * Kept so bindControls can detach the previous watcher before rebinding; otherwise each
     * template switch would add another watcher still tied to an older config.
     */
    private var unitWatcher: ScoreUnitTextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score_editor)
        // From API 33 the extra is read through OverlayUtils.getScoreConfig; older releases read
        // the "data" extra with getSerializableExtra.
        val raw = if (Build.VERSION.SDK_INT >= 33) OverlayUtils.getScoreConfig(intent) else intent.getSerializableExtra("data")
        // Without a config the first template (soccer) is edited.
        val cfg = raw as? ScoreConfig ?: DirectorLayerConfigCloner.cloneConfig(templates[0]) as ScoreConfig
        config = cfg
        // Runs before anything is bound, so the controls and the preview both show the migrated
        // values, whether the config came from the intent or from a template.
        ScoreTemplateStyleRules.applyBasketballDefaultMigration(cfg)

        // The preview group is created in code, placed into the layout container, and released in
        // onDestroy.
        previewGroup = DiaplayLayerViewGroup(this)
        findViewById<FrameLayout>(R.id.ol_score_preview_container).addView(previewGroup)

        templateList = findViewById(R.id.ol_score_templates)
        templateList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        templateAdapter = ScoreTemplateAdapter()
        // Preselects the template whose type matches the edited config; indexOfFirst yields -1
        // when no template has that type.
        templateAdapter.submitList(templates, templates.indexOfFirst { it.type == cfg.type })
        // A tap replaces the whole edited config through applyTemplate; the clicked position is
        // ignored.
        templateAdapter.onItemClick = { template, _ -> applyTemplate(template) }
        templateList.adapter = templateAdapter

        tvMainName = findViewById(R.id.ol_score_edit_main_name)
        tvVisitName = findViewById(R.id.ol_score_edit_visit_name)
        tvTitle = findViewById(R.id.ol_score_edit_title)
        tvCountDown = findViewById(R.id.ol_score_edit_count_down)
        tvInjuryTime = findViewById(R.id.ol_score_edit_injury_time)
        etUnit = findViewById(R.id.ol_score_edit_unit)
        etVisitUnit = findViewById(R.id.ol_score_edit_visit_unit)

        // Each listener gets the activity and an index that separates the buttons sharing one
        // listener class, so keep every view paired with its index.
        findViewById<View>(R.id.ol_score_edit_back_text).setOnClickListener(ScoreClickListener(this, 0))
        findViewById<View>(R.id.ol_score_edit_ok_text).setOnClickListener(ScoreClickListener(this, 1))
        findViewById<View>(R.id.ol_score_edit_template_btn).setOnClickListener(ScoreClickListener(this, 2))
        previewGroup?.setOnClickListener(ScoreClickListener(this, 3))
        findViewById<View>(R.id.ol_score_edit_try).setOnClickListener(ScoreClickListener(this, 4))
        findViewById<View>(R.id.ol_score_edit_alpha_plus).setOnClickListener(ScoreClickListener(this, 5))
        findViewById<View>(R.id.ol_score_edit_alpha_minus).setOnClickListener(ScoreClickListener(this, 6))
        findViewById<View>(R.id.ol_score_edit_injury_time).setOnClickListener(ScoreClickListener(this, 7))
        findViewById<View>(R.id.ol_score_edit_count_title).setOnClickListener(ScoreClickListener(this, 8))
        tvCountDown.setOnClickListener(ScoreClickListener(this, 9))
        findViewById<View>(R.id.ol_score_edit_swap).setOnClickListener(ScoreClickListener(this, 10))
        // Both team-name views below share index 2, so they are told apart by view;
        // onTeamNameClick does this through tv.id.
        tvTitle.setOnClickListener(ScoreTextClickListener(this, tvTitle, 0))
        val tvScore = findViewById<TextView>(R.id.ol_score_edit_split)
        tvScore.setOnClickListener(ScoreTextClickListener(this, tvScore, 1))
        tvMainName.setOnClickListener(ScoreTextClickListener(this, tvMainName, 2))
        tvVisitName.setOnClickListener(ScoreTextClickListener(this, tvVisitName, 2))
        val mainLogo = findViewById<ImageView>(R.id.ol_score_edit_main_logo)
        val visitLogo = findViewById<ImageView>(R.id.ol_score_edit_visit_logo)
        // Each logo listener receives both ImageViews plus its own index, 0 for the main logo and
        // 1 for the visitor logo.
        mainLogo.setOnClickListener(ScoreLayerClickListener(this, mainLogo, visitLogo, 0))
        visitLogo.setOnClickListener(ScoreLayerClickListener(this, mainLogo, visitLogo, 1))
        // One listener serves all four d-pad buttons; movePreviewScale branches on the clicked
        // view's id. Each press moves 0.003 of the range, so xScale 0.5 becomes 0.503 after one
        // press of right.
        val dpad = View.OnClickListener { movePreviewScale(this, 0.003f, it) }
        for (id in intArrayOf(R.id.ol_score_edit_dpad_up, R.id.ol_score_edit_dpad_down, R.id.ol_score_edit_dpad_left, R.id.ol_score_edit_dpad_right)) {
            findViewById<View>(id).setOnClickListener(dpad)
        }
        // This must follow the findViewById assignments above, because bindControls reads the
        // lateinit views.
        bindControls()
        refreshPreview()
    }

    /** 把配置写回各控件；切换模板后再调用一次。 */
    private fun bindControls() {
        // The config is read at call time, and the listeners created below capture this cfg. This
        // is why the method has to run again whenever config is replaced, or those listeners would
        // keep editing the old object.
        val cfg = config ?: return
        tvMainName.text = textOf(cfg, LayerElementType.TYPE_SCORE_MAIN)
        tvVisitName.text = textOf(cfg, LayerElementType.TYPE_SCORE_VISIT)
        tvTitle.text = textOf(cfg, LayerElementType.TYPE_SCORE_TITLE)
        // countDownTime and injuryTime are milliseconds, formatted for display by convertMs.
        tvCountDown.text = ScoreKeepTimeTimer.convertMs(cfg.countDownTime)
        tvInjuryTime.text = ScoreKeepTimeTimer.convertMs(cfg.injuryTime)
        val unitBox = findViewById<View>(R.id.ol_score_edit_unit_box)
        // The unit row is shown only for TYPE_GOFISH and hidden for every other type.
        unitBox.visibility = if (cfg.type == ScoreType.TYPE_GOFISH) View.VISIBLE else View.GONE
        // Detaching first keeps the setText calls below from triggering the watcher.
        etUnit.removeTextChangedListener(unitWatcher)
        etUnit.setText(cfg.unit)
        // Both fields start from the single cfg.unit; the new watcher is given cfg and the visitor
        // field.
        etVisitUnit.setText(cfg.unit)
        unitWatcher = ScoreUnitTextWatcher(cfg, etVisitUnit, this).also { etUnit.addTextChangedListener(it) }
        bindCheck(R.id.ol_score_edit_double, cfg.isDoubleScore, ScoreSwitchCheckListener(this, 0))
        bindCheck(R.id.ol_score_edit_count_down_enable, cfg.isCountDown, ScoreSwitchCheckListener(this, 1))
        // Checked means MODE_DOUBLE; unchecked is written back as MODE_SINGLE by the handler.
        bindCheck(R.id.ol_score_edit_score_mode, cfg.scoreMode == ScoreMode.MODE_DOUBLE, ScoreSwitchCheckListener(this, 2))
        bindCheck(R.id.ol_score_edit_second_score, cfg.isSecondScoreEnabled, ScoreCheckedChangeListener(this, cfg))
        val timing = findViewById<RadioGroup>(R.id.ol_score_edit_timing)
        timing.setOnCheckedChangeListener(null)
        // The radio button index is the CountDownType ordinal, so the group's children must follow
        // the enum order and there must be at least as many children as constants. The listener is
        // removed first so this check() does not reset keepTime through onFirstGroupChecked.
        timing.check(timing.getChildAt(cfg.countDownType.ordinal).id)
        timing.setOnCheckedChangeListener(ScoreRadioGroupListener(cfg, this, 0))
        val possession = findViewById<RadioGroup>(R.id.ol_score_edit_possession)
        possession.setOnCheckedChangeListener(null)
        // Child 0 means the main team has possession and child 1 means the visitor;
        // onSecondGroupChecked reads the same mapping back.
        possession.check(possession.getChildAt(if (cfg.isBallPossessionMain) 0 else 1).id)
        possession.setOnCheckedChangeListener(ScoreRadioGroupListener(cfg, this, 1))
        // 计数模板没有比分操作
        findViewById<View>(R.id.ol_score_edit_try).visibility =
            if (ScoreCountRules.shouldShowScoreControls(cfg.type)) View.VISIBLE else View.GONE
    }

    /**
     * Detach, set, reattach: setting isChecked with a listener attached would run the handler,
     * changing config and refreshing for a value that is only being displayed.
     */
    private fun bindCheck(id: Int, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener) {
        val box = findViewById<CheckBox>(id)
        box.setOnCheckedChangeListener(null)
        box.isChecked = checked
        box.setOnCheckedChangeListener(listener)
    }

    /** 换模板：保留队名、队标、透明度和位置，其余取模板。 */
    private fun applyTemplate(template: ScoreConfig) {
        // The previous config is the source of the user settings that survive the switch.
        val old = config ?: return
        val cfg = DirectorLayerConfigCloner.cloneConfig(template) as ScoreConfig
        // Team names carry over only when neither the old nor the new template is TYPE_COUNT;
        // otherwise the new template's own name texts stay.
        if (old.type != ScoreType.TYPE_COUNT && cfg.type != ScoreType.TYPE_COUNT) {
            setText(cfg, LayerElementType.TYPE_SCORE_MAIN, textOf(old, LayerElementType.TYPE_SCORE_MAIN))
            setText(cfg, LayerElementType.TYPE_SCORE_VISIT, textOf(old, LayerElementType.TYPE_SCORE_VISIT))
        }
        // Logos, alpha, size and x/y position are always carried over, whatever the template type.
        cfg.mainLogoPath = old.mainLogoPath
        cfg.visitLogoPath = old.visitLogoPath
        cfg.alpha = old.alpha
        cfg.sizeScale = old.sizeScale
        cfg.xScale = old.xScale
        cfg.yScale = old.yScale
        // Assign before bindControls so the rebuilt listeners capture the new config.
        config = cfg
        bindControls()
        refreshPreview()
    }

    fun refreshPreview() {
        val cfg = config ?: return
        // Forces display on the edited config, so the preview always draws it, and onOkClick
        // returns it with display set.
        cfg.display = true
        // Assigning a new one-element list is the only way the preview learns about changes; the
        // config is passed as it is, not copied here.
        previewGroup?.layerConfigs = listOf(cfg)
    }

    /**
     * onDone runs only on OK, with the dialog's current text; cancel discards the input.
     */
    private fun editText(initial: String, onDone: (String) -> Unit) {
        val input = EditText(this)
        input.setText(initial)
        AlertDialog.Builder(this).setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onDone(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 时、分、秒三个 NumberPicker；确定按钮交给 ScoreTimePickerClickListener。 */
    private fun showTimePicker(millis: Long, target: TextView, selector: Int) {
        val cfg = config ?: return
        // Splits the duration into picker values. For example, 5,025,000 ms gives 5025 s, which is
        // 1 h, 23 min (5025 / 60 = 83, and 83 % 60 = 23) and 45 s.
        val totalSeconds = millis / 1000
        val pickers = listOf(99 to totalSeconds / 3600, 59 to totalSeconds / 60 % 60, 59 to totalSeconds % 60).map { (max, value) ->
            NumberPicker(this).apply { minValue = 0; maxValue = max; this.value = value.toInt() }
        }
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER
        pickers.forEach { row.addView(it) }
        val dialog = AlertDialog.Builder(this).setView(row)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // The OK listener is replaced after show(), because getButton only returns the button once
        // the dialog is shown. This also stops the automatic dismiss, so the confirm handler has
        // to call dismiss itself. The selector tells the listener whether this is match duration
        // (0) or injury time (1).
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            ScoreTimePickerClickListener(pickers[0], pickers[1], pickers[2], cfg, target, this, dialog, selector))
    }

    private fun pickLogo(requestCode: Int) {
        // The picked image comes back through onActivityResult under the same request code.
        startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled pick or a result without a URI leaves the config untouched.
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            // The content URI string itself is stored as the logo path.
            REQ_MAIN_LOGO -> config?.mainLogoPath = uri.toString()
            REQ_VISIT_LOGO -> config?.visitLogoPath = uri.toString()
            else -> return
        }
        // The request code picks which ImageView shows the new image, matching the field set
        // above.
        val image = findViewById<ImageView>(if (requestCode == REQ_MAIN_LOGO) R.id.ol_score_edit_main_logo else R.id.ol_score_edit_visit_logo)
        image.setImageURI(uri)
        refreshPreview()
    }

    override fun onDestroy() {
        // Released before super.onDestroy while the preview group is still attached.
        previewGroup?.release()
        super.onDestroy()
    }

    companion object {
        /**
         * These codes are how onActivityResult tells the main logo pick from the visitor logo
         * pick.
         */
        private const val REQ_MAIN_LOGO = 2101
        private const val REQ_VISIT_LOGO = 2102

        /**
         * Returns an empty string when the element is missing or is not a LayerTextElement.
         */
        private fun textOf(cfg: ScoreConfig, type: LayerElementType): String =
            (cfg.getElementByType(type) as? LayerTextElement)?.text.orEmpty()

        /**
         * Does nothing when the element is missing or is not a LayerTextElement.
         */
        private fun setText(cfg: ScoreConfig, type: LayerElementType, text: String) {
            (cfg.getElementByType(type) as? LayerTextElement)?.text = text
        }

        /**
         * The period/title pickers (ScoreActionClickListener selectors 0 to 11): step through the
         * sport's title list, wrapping at either end, and show the title on the board.
         */
        private fun cycleTitle(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, step: Int) {
            // An empty list would make floorMod divide by zero, which throws ArithmeticException.
            if (list.isEmpty()) return
            // floorMod wraps in both directions: with 4 titles, index 0 and step -1 give 3, and
            // index 3 and step +1 give 0. The IntRef is shared with the caller, so the position
            // lasts between clicks.
            range.element = Math.floorMod(range.element + step, list.size)
            val title = list[range.element].toString()
            tv.text = title
            setText(cfg, LayerElementType.TYPE_SCORE_TITLE, title)
            activity.refreshPreview()
        }

        /**
         * The only handler that steps backward.
         */
        @JvmStatic
        fun cycleBbTitleBackward(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, -1)

        @JvmStatic
        fun cycleBbTitleForward(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        /**
         * This handler and every one after it up to onTitleSelect step forward by one; they differ
         * only in name.
         */
        @JvmStatic
        fun onTitleListSelect(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun cycleBdTitle(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBadmintonTitleClick(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBiTitleSelected(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBilliardTitleClick(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBasketballTitleSelect(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBaseballTitleClick(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onBasketballTitleClick(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun cycleComTitle(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        @JvmStatic
        fun onTitleSelect(list: ArrayList<*>, range: Ref.IntRef, tv: TextView, cfg: ScoreConfig, activity: ScoreLayerActivity, v: View) =
            cycleTitle(list, range, tv, cfg, activity, 1)

        /** 方向键按 step 移动整块比分板，位置限制在 0..1。 */
        @JvmStatic
        fun movePreviewScale(activity: ScoreLayerActivity, step: Float, v: View) {
            val cfg = activity.config ?: return
            when (v.id) {
                // Up lowers yScale and down raises it, so y grows downward. From 0.001, one press
                // of up clamps to 0.
                R.id.ol_score_edit_dpad_up -> cfg.yScale = (cfg.yScale - step).coerceIn(0f, 1f)
                R.id.ol_score_edit_dpad_down -> cfg.yScale = (cfg.yScale + step).coerceIn(0f, 1f)
                R.id.ol_score_edit_dpad_left -> cfg.xScale = (cfg.xScale - step).coerceIn(0f, 1f)
                R.id.ol_score_edit_dpad_right -> cfg.xScale = (cfg.xScale + step).coerceIn(0f, 1f)
            }
            activity.refreshPreview()
        }

        @JvmStatic
        fun onBackClick(activity: ScoreLayerActivity, v: View) {
            // No result is set, so the caller receives RESULT_CANCELED.
            activity.finish()
        }

        @JvmStatic
        fun onOkClick(activity: ScoreLayerActivity, v: View) {
            // The extra key "data" is the same one onCreate reads, so the result can be fed back
            // into this activity.
            activity.setResult(RESULT_OK, Intent().putExtra("data", activity.config))
            activity.finish()
        }

        /** 显示/收起模板列表。 */
        @JvmStatic
        fun onTemplateSelected(activity: ScoreLayerActivity, v: View) {
            // Toggles the template list between VISIBLE and GONE.
            activity.templateList.visibility =
                if (activity.templateList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        @JvmStatic
        fun onPreviewClick(activity: ScoreLayerActivity, v: View) {
            // Only pushes the current config to the preview again.
            activity.refreshPreview()
        }

        /** 在编辑页试着加减比分。 */
        @JvmStatic
        fun onActionButtonClick(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // The clicked view is cast to TextView because it is the label the dialog callback
            // rewrites.
            onAdjustPopupClick(cfg, activity, v as TextView, v)
        }

        /** 比分弹窗；改动后 [tv] 显示 "主-客"（计数模板为空）。 */
        @JvmStatic
        fun onAdjustPopupClick(config: ScoreConfig, activity: ScoreLayerActivity, tv: TextView, v: View) {
            ScoreAdjustDialog(activity, config, {
                // The score text is split on the separator, with "-" used when the separator is
                // empty. For example, "3-1" gives ["3", "1"], so main is 3 and visit is 1.
                val combined = textOf(config, LayerElementType.TYPE_SCORE_SCORE).split(config.scoreSplit.ifEmpty { "-" })
                // Any split other than exactly two parts, such as "3-1-0" or a text without the
                // separator, falls back to the separate main and visitor score elements.
                val main = if (combined.size == 2) combined[0] else textOf(config, LayerElementType.TYPE_SCORE_MAIN_SCORE)
                val visit = if (combined.size == 2) combined[1] else textOf(config, LayerElementType.TYPE_SCORE_VISIT_SCORE)
                tv.text = ScoreCountRules.popupScoreText(main, visit, config.type)
                activity.refreshPreview()
            }).show()
        }

        @JvmStatic
        fun increaseAlpha(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // Adds 0.1, capped at 1; for example 0.95 becomes 1.0.
            cfg.alpha = minOf(1f, cfg.alpha + 0.1f)
            activity.refreshPreview()
        }

        @JvmStatic
        fun onEditorClick(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // Lowers alpha by 0.1, floored at 0; for example 0.05 becomes 0.
            cfg.alpha = maxOf(0f, cfg.alpha - 0.1f)
            activity.refreshPreview()
        }

        @JvmStatic
        fun onCountDownClick(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // Opens the picker for injury time with selector 1, so confirmation writes injuryTime
            // and updates tvInjuryTime.
            activity.showTimePicker(cfg.injuryTime, activity.tvInjuryTime, 1)
        }

        @JvmStatic
        fun onActivityTitleClick(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // Only countDownTitle changes here; no label is updated and the preview is not
            // refreshed.
            activity.editText(cfg.countDownTitle) { cfg.countDownTitle = it }
        }

        @JvmStatic
        fun openCountDownPicker(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            // Selector 0 marks the match duration, so the OK button writes countDownTime, or
            // applies the count rules for TYPE_COUNT.
            activity.showTimePicker(cfg.countDownTime, activity.tvCountDown, 0)
        }

        /** 主客队互换队名和队标。 */
        @JvmStatic
        fun onTeamClick(activity: ScoreLayerActivity, v: View) {
            val cfg = activity.config ?: return
            val main = textOf(cfg, LayerElementType.TYPE_SCORE_MAIN)
            setText(cfg, LayerElementType.TYPE_SCORE_MAIN, textOf(cfg, LayerElementType.TYPE_SCORE_VISIT))
            setText(cfg, LayerElementType.TYPE_SCORE_VISIT, main)
            // The also block runs after the visitor path is read, so visit receives the old main
            // value and main receives the old visit value.
            cfg.mainLogoPath = cfg.visitLogoPath.also { cfg.visitLogoPath = cfg.mainLogoPath }
            // Rebinding refreshes the name labels and rebuilds the listeners.
            activity.bindControls()
            activity.refreshPreview()
        }

        @JvmStatic
        fun onScoreTitleClick(activity: ScoreLayerActivity, tv: TextView, v: View) {
            val cfg = activity.config ?: return
            // The dialog starts from the label text, not the element text.
            activity.editText(tv.text.toString()) {
                setText(cfg, LayerElementType.TYPE_SCORE_TITLE, it)
                // The title is stored twice, in the title element and in titleName, so both stay
                // in step.
                cfg.titleName = it
                tv.text = it
                activity.refreshPreview()
            }
        }

        /** 比分分隔符，例如 "-" 或 ":"。 */
        @JvmStatic
        fun onScoreTextClick(activity: ScoreLayerActivity, tv: TextView, v: View) {
            val cfg = activity.config ?: return
            activity.editText(cfg.scoreSplit) {
                val score = cfg.getElementByType(LayerElementType.TYPE_SCORE_SCORE) as? LayerTextElement
                // The old separator is captured before it is overwritten, and an empty one counts
                // as "-", matching how the score text is split.
                val old = cfg.scoreSplit.ifEmpty { "-" }
                cfg.scoreSplit = it
                // Every occurrence of the old separator is replaced: "3-1" with ":" becomes "3:1".
                // An empty new separator writes "-" into the text while scoreSplit stays empty.
                score?.text = score?.text.orEmpty().replace(old, it.ifEmpty { "-" })
                tv.text = it
                activity.refreshPreview()
            }
        }

        @JvmStatic
        fun onTeamNameClick(activity: ScoreLayerActivity, tv: TextView, v: View) {
            val cfg = activity.config ?: return
            // Both team-name views share this handler; the view id decides which element is
            // edited.
            val type = if (tv.id == R.id.ol_score_edit_main_name) LayerElementType.TYPE_SCORE_MAIN else LayerElementType.TYPE_SCORE_VISIT
            activity.editText(tv.text.toString()) {
                setText(cfg, type, it)
                tv.text = it
                activity.refreshPreview()
            }
        }

        @JvmStatic
        fun onDoubleScoreChanged(activity: ScoreLayerActivity, button: CompoundButton, isChecked: Boolean) {
            // With a null config the assignment is skipped, and refreshPreview then returns early
            // as well.
            activity.config?.isDoubleScore = isChecked
            activity.refreshPreview()
        }

        @JvmStatic
        fun onCreateToggle(activity: ScoreLayerActivity, button: CompoundButton, isChecked: Boolean) {
            activity.config?.isCountDown = isChecked
            activity.refreshPreview()
        }

        @JvmStatic
        fun onDoubleScoreToggled(activity: ScoreLayerActivity, button: CompoundButton, isChecked: Boolean) {
            val cfg = activity.config ?: return
            cfg.scoreMode = if (isChecked) ScoreMode.MODE_DOUBLE else ScoreMode.MODE_SINGLE
            // The current mode is reset to match the chosen mode.
            cfg.curScoreMode = cfg.scoreMode
            activity.refreshPreview()
        }

        /** 第二比分（如网球第二盘）元素随开关显示或隐藏。 */
        @JvmStatic
        fun onSecondScoreToggled(config: ScoreConfig, activity: ScoreLayerActivity, button: CompoundButton, isChecked: Boolean) {
            config.isSecondScoreEnabled = isChecked
            // Either element may be missing, in which case its visibility is simply not touched.
            config.getElementByType(LayerElementType.TYPE_SCORE_MAIN_SCORE_SECOND)?.isVisible = isChecked
            config.getElementByType(LayerElementType.TYPE_SCORE_VISIT_SCORE_SECOND)?.isVisible = isChecked
            activity.refreshPreview()
        }

        /** 无计时 / 正计时 / 倒计时，顺序与 CountDownType 一致。 */
        @JvmStatic
        fun onFirstGroupChecked(config: ScoreConfig, activity: ScoreLayerActivity, group: RadioGroup, checkedId: Int) {
            // indexOfChild returns -1 when checkedId is not a child, for example after clearCheck,
            // and that case is ignored.
            val index = group.indexOfChild(group.findViewById(checkedId))
            if (index < 0) return
            // The child index is used directly as the enum ordinal, so the order of the buttons
            // must match CountDownType.
            config.countDownType = CountDownType.values()[index]
            // 计数模板倒计时从设定时长往下走，其余模板 keepTime 记已走时间
            val countDown = config.type == ScoreType.TYPE_COUNT && config.countDownType == CountDownType.TYPE_DESC
            // For example, a count template set to TYPE_DESC with countDownTime 600000 starts
            // keepTime at 600000; every other case starts at 0.
            config.keepTime = if (countDown) config.countDownTime else 0L
            activity.refreshPreview()
        }

        @JvmStatic
        fun onSecondGroupChecked(config: ScoreConfig, activity: ScoreLayerActivity, group: RadioGroup, checkedId: Int) {
            // Index 0 means the main team; any other child, or none, means the visitor.
            config.isBallPossessionMain = group.indexOfChild(group.findViewById(checkedId)) == 0
            activity.refreshPreview()
        }

        /**
         * For example, 1 h, 23 min and 45 s give (3600 + 1380 + 45) × 1000 = 5,025,000 ms.
         */
        private fun pickedMillis(h: NumberPicker, m: NumberPicker, s: NumberPicker): Long =
            ((h.value * 3600L) + m.value * 60L + s.value) * 1000L

        /** 比赛时长；计数模板的计时从所选时间重新开始。 */
        @JvmStatic
        fun onTimePickerConfirm(h: NumberPicker, m: NumberPicker, s: NumberPicker, config: ScoreConfig, tv: TextView,
                                activity: ScoreLayerActivity, dialog: AlertDialog, v: View) {
            val millis = pickedMillis(h, m, s)
            if (config.type == ScoreType.TYPE_COUNT) {
                // Count templates leave the time update to ScoreCountRules instead of the two
                // assignments below.
                ScoreCountRules.applySelectedCountTime(config, millis)
            } else {
                config.countDownTime = millis
                // keepTime goes back to 0 so the elapsed time restarts under the new duration.
                config.keepTime = 0L
            }
            tv.text = ScoreKeepTimeTimer.convertMs(millis)
            dialog.dismiss()
            activity.refreshPreview()
        }

        /** 补时时长。 */
        @JvmStatic
        fun confirmTimePicker(h: NumberPicker, m: NumberPicker, s: NumberPicker, config: ScoreConfig, tv: TextView,
                              activity: ScoreLayerActivity, dialog: AlertDialog, v: View) {
            config.injuryTime = pickedMillis(h, m, s)
            // Choosing 0:00:00 turns injury time off, and any positive value turns it on.
            config.injuryTimeEnable = config.injuryTime > 0
            tv.text = ScoreKeepTimeTimer.convertMs(config.injuryTime)
            // Unlike onTimePickerConfirm, this does not refresh the preview.
            dialog.dismiss()
        }

        @JvmStatic
        fun onLogoSlotClick(activity: ScoreLayerActivity, first: ImageView, second: ImageView, v: View) {
            // The ImageView arguments are not used; only the request code decides which logo the
            // picked image sets.
            activity.pickLogo(REQ_MAIN_LOGO)
        }

        @JvmStatic
        fun onSecondaryLogoSlotClick(activity: ScoreLayerActivity, first: ImageView, second: ImageView, v: View) {
            activity.pickLogo(REQ_VISIT_LOGO)
        }
    }
}
