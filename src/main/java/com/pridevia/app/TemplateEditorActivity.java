/*
 * Drives an editor in which four rectangular slots are arranged on a preview canvas of fixed 16:9
 * or 9:16 shape, and the result is saved as a named layer template. Each slot's geometry lives in
 * the slots array as fractions of the canvas (left, top, width, height), along with a visibility
 * flag and a stacking order. Tabs, seek bars, text fields, presets, one-finger drag and pinch all
 * write to the slot chosen by currentSlot, then call updateBlockPositions to redraw the coloured
 * blocks from that state. Saving converts the slots to a LayerTemplate JSON string in preferences
 * and returns the name to the caller. Two static helpers read templates kept as JSON arrays in the
 * custom_templates preferences file.
 */
package com.pridevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.LayerTemplate;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.core.domain.repository.TemplateRepository;

import dagger.hilt.android.AndroidEntryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import live.yidaobo.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 画中画模板编辑器。
 *
 * <p>4 个槽位，每个有 x/y 位置 + 宽高缩放(0~1) + 是否显示 + 层级。
 */
@AndroidEntryPoint
public class TemplateEditorActivity extends TemplateEditorBaseActivity {
    private static final String TAG = "TemplateEditor";

    /**
     * Fixed number of slots; blocks, tabIds and blockColors hold one entry per slot, and
     * loadTemplate always reads this many array entries.
     */
    private static final int SLOT_COUNT = 4;

    // ---- 数据 ----
    private final LayerTransform[] slots = new LayerTransform[SLOT_COUNT];
    /**
     * Index of the slot that every control edits; it also picks which block gets a white outline
     * and which tab is highlighted.
     */
    private int currentSlot = 0;
    /**
     * Read from the orient extra in onCreate; 0 selects landscape and any other value portrait,
     * both for the canvas shape and in saveTemplate.
     */
    private int canvasOrientation = 1; // 0=横屏16:9, 1=竖屏9:16

    // ---- 画布 ----
    private FrameLayout previewCanvas;
    /**
     * One coloured view per slot, indexed like slots; updateBlockPositions sizes them and re-adds
     * them to the canvas in stacking order.
     */
    private final View[] blocks = new View[SLOT_COUNT];

    // ---- 控件 ----
    private TextView txtCanvasInfo;
    private CheckBox switchVisible;
    private SeekBar seekW, seekH;
    private TextView txtW, txtH, txtLayerValue;
    private EditText editRatioW, editRatioH;
    private EditText editPosX, editPosY;

    // ---- 槽颜色(半透明) ----
    private final int[] blockColors = {
        0x80FF6200, 0x8003DAC6, 0x80BB86FC, 0x80CF6679
    };
    /**
     * Tab button ids in slot order, so tab i selects slots[i]; selectSlot colours the chosen tab
     * with blockColors[i] made opaque.
     */
    private final int[] tabIds = {R.id.tabSlot0, R.id.tabSlot1, R.id.tabSlot2, R.id.tabSlot3};

    /**
     * Thirds guides: entries 0 and 1 are the vertical lines and 2 and 3 the horizontal ones, all
     * placed by applyCanvasAspectRatio.
     */
    private final View[] gridLines = new View[4];
    /**
     * Set on a one-finger down and cleared on up or cancel; moves shift the slot only while it is
     * set.
     */
    private boolean isDragging = false;
    /**
     * Fed every canvas touch event before the drag logic, so a pinch resizes the current slot.
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Pointer position from the previous down or move; each move applies only the delta since
     * then.
     */
    private float lastTouchX, lastTouchY;

    /**
     * Injected by Hilt and used by LayerTemplate.toJson when saving.
     */
    @Inject Gson gson;
    @Inject TemplateRepository templateRepository;

    /**
     * Builds slot state before views and touch handling, because the listeners and the first
     * selectSlot read slots. Any exception during setup is logged, shown as a toast, and closes
     * the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.template_editor);
            Intent intent = getIntent();
            // A missing extra defaults to 1, which gives a portrait canvas.
            canvasOrientation = intent.getIntExtra("orient", 1);

            initSlots();
            initViews();
            initTouchHandling();

            // The canvas has no size until after layout, so resizing is posted. The resize sets
            // new layout params, so block placement is posted again to run after that second
            // layout pass rather than against the old size.
            previewCanvas.post(() -> {
                applyCanvasAspectRatio();
                previewCanvas.post(this::updateBlockPositions);
            });
            // Runs before layout, so its updateBlockPositions call sees a zero-size canvas and
            // reschedules itself.
            selectSlot(0);
        } catch (Exception e) {
            Log.e(TAG, "onCreate failed", e);
            android.widget.Toast.makeText(this, "编辑器初始化失败: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Every slot starts covering the whole canvas at the origin, with stacking order equal to its
     * index. Only slot 0 starts visible, since selected serves as the visibility flag throughout
     * this class.
     */
    private void initSlots() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = new LayerTransform();
            slots[i].left = 0; slots[i].top = 0;
            slots[i].scaleX = 1f; slots[i].scaleY = 1f;
            slots[i].selected = (i == 0);
            slots[i].zOrder = i;
        }
    }

    /**
     * Looks up all widgets and wires every control to the current slot. It must run after
     * setContentView and after initSlots, as the listeners index slots directly.
     */
    private void initViews() {
        previewCanvas = findViewById(R.id.previewCanvas);
        blocks[0] = findViewById(R.id.block0);
        blocks[1] = findViewById(R.id.block1);
        blocks[2] = findViewById(R.id.block2);
        blocks[3] = findViewById(R.id.block3);

        gridLines[0] = findViewById(R.id.gridLineV1);
        gridLines[1] = findViewById(R.id.gridLineV2);
        gridLines[2] = findViewById(R.id.gridLineH1);
        gridLines[3] = findViewById(R.id.gridLineH2);

        txtCanvasInfo = findViewById(R.id.txtCanvasInfo);
        switchVisible = findViewById(R.id.switchVisible);
        seekW = findViewById(R.id.seekW);
        seekH = findViewById(R.id.seekH);
        txtW = findViewById(R.id.txtWValue);
        txtH = findViewById(R.id.txtHValue);
        txtLayerValue = findViewById(R.id.txtLayerValue);
        editRatioW = findViewById(R.id.editRatioW);
        editRatioH = findViewById(R.id.editRatioH);
        editPosX = findViewById(R.id.editPosX);
        editPosY = findViewById(R.id.editPosY);

        for (int i = 0; i < SLOT_COUNT; i++) {
            final int slotIdx = i;
            // slotIdx is a per-iteration final copy, so each lambda captures its own tab index.
            findViewById(tabIds[i]).setOnClickListener(v -> {
                selectSlot(slotIdx);
            });
        }

        seekW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                // Skips programmatic changes such as setProgress in syncControlsFromSlot, so
                // showing a slot's scale in the bar cannot feed a truncated value back into the
                // slot.
                if (!u) return;
                // Progress 0..100 becomes a fraction of the canvas width, raised to at least 0.05
                // by clampScale; for example, 30 gives 0.30.
                slots[currentSlot].scaleX = clampScale(p / 100f);
                updateBlockPositions();
                txtW.setText(p + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        seekH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean u) {
                if (!u) return;
                // Same mapping for height, so progress 0 still yields 0.05.
                slots[currentSlot].scaleY = clampScale(p / 100f);
                updateBlockPositions();
                txtH.setText(p + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });

        // Also fires when syncControlsFromSlot calls setChecked; that only writes back the slot's
        // own value and redraws.
        switchVisible.setOnCheckedChangeListener((buttonView, isChecked) -> {
            slots[currentSlot].selected = isChecked;
            updateBlockPositions();
        });

        findViewById(R.id.btnApplyPos).setOnClickListener(v -> applyManualPosition());
        // Up raises the current slot's stacking order by one and down lowers it; changeLayer swaps
        // it with whichever slot held that order.
        findViewById(R.id.btnLayerUp).setOnClickListener(v -> changeLayer(1));
        findViewById(R.id.btnLayerDown).setOnClickListener(v -> changeLayer(-1));
        findViewById(R.id.btnApplyRatio).setOnClickListener(v -> applyManualRatio());

        // Each preset replaces the layout of every slot; see applyPreset.
        findViewById(R.id.presetSingle).setOnClickListener(v -> applyPreset(PRESET_SINGLE));
        findViewById(R.id.presetSplitH).setOnClickListener(v -> applyPreset(PRESET_SPLIT_H));
        findViewById(R.id.presetSplitV).setOnClickListener(v -> applyPreset(PRESET_SPLIT_V));
        findViewById(R.id.presetPip).setOnClickListener(v -> applyPreset(PRESET_PIP));
        findViewById(R.id.presetTri).setOnClickListener(v -> applyPreset(PRESET_TRI));
        findViewById(R.id.presetQuad).setOnClickListener(v -> applyPreset(PRESET_QUAD));

        // Saving goes through a name dialog; cancel closes without setting a result.
        findViewById(R.id.btnSaveTemplate).setOnClickListener(v -> showSaveDialog());
        findViewById(R.id.btnCancelTemplate).setOnClickListener(v -> finish());
    }

    // ---- 画布宽高比 ----

    private void applyCanvasAspectRatio() {
        // Shrinks the canvas to the largest centred 16:9 or 9:16 box within its measured size by
        // cutting whichever side is too long. Example: a 1080x1200 area in portrait has w/h 0.9,
        // which is above 0.5625, so the width becomes 1200*0.5625 = 675 and the canvas is
        // 675x1200. In landscape the same area gives a height of 1080/1.778, truncated to 607.
        int w = previewCanvas.getWidth();
        int h = previewCanvas.getHeight();
        // Before layout the size is zero, and returning leaves the canvas as laid out in XML.
        if (w <= 0 || h <= 0) return;

        float ratio = (canvasOrientation == 0) ? (16f/9f) : (9f/16f);
        int newW = w, newH = h;
        if ((float) w / h > ratio) {
            newW = (int) (h * ratio);
        } else {
            newH = (int) (w / ratio);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newW, newH, Gravity.CENTER);
        previewCanvas.setLayoutParams(lp);

        txtCanvasInfo.setText(canvasOrientation == 0 ? "16:9" : "9:16");

        // 对齐辅助线到实际画布
        FrameLayout.LayoutParams gl;
        // Guides sit at one and two thirds of the new size, for example x = 225 and 450 on a
        // 675-wide canvas; each is one pixel thick and spans the full canvas.
        gl = new FrameLayout.LayoutParams(1, newH, Gravity.TOP | Gravity.LEFT);
        gl.leftMargin = newW / 3;
        gridLines[0].setLayoutParams(gl); gridLines[0].setVisibility(View.VISIBLE);

        gl = new FrameLayout.LayoutParams(1, newH, Gravity.TOP | Gravity.LEFT);
        gl.leftMargin = newW * 2 / 3;
        gridLines[1].setLayoutParams(gl); gridLines[1].setVisibility(View.VISIBLE);

        gl = new FrameLayout.LayoutParams(newW, 1, Gravity.TOP | Gravity.LEFT);
        gl.topMargin = newH / 3;
        gridLines[2].setLayoutParams(gl); gridLines[2].setVisibility(View.VISIBLE);

        gl = new FrameLayout.LayoutParams(newW, 1, Gravity.TOP | Gravity.LEFT);
        gl.topMargin = newH * 2 / 3;
        gridLines[3].setLayoutParams(gl); gridLines[3].setVisibility(View.VISIBLE);
    }

    // ---- 槽选择 ----

    static void onTabClick(TemplateEditorActivity activity, int idx, View view) {
        // Forwards a tab click to the given activity's selectSlot.
        activity.selectSlot(idx);
    }

    /**
     * Makes idx the edited slot and repaints every tab so only the selected one shows its slot
     * colour, then refreshes the controls and the blocks. idx is not range-checked; the callers
     * here pass 0..3.
     */
    private void selectSlot(int idx) {
        currentSlot = idx;
        for (int i = 0; i < SLOT_COUNT; i++) {
            Button tab = findViewById(tabIds[i]);
            if (i == idx) {
                // ORing with 0xFF000000 keeps the slot's RGB but makes it opaque, so 0x80FF6200
                // becomes 0xFFFF6200.
                tab.setBackgroundColor(blockColors[i] | 0xFF000000);
                tab.setTextColor(0xFFFFFFFF);
            } else {
                tab.setBackgroundColor(0xFF3A3A3A);
                tab.setTextColor(0xFFCCCCCC);
            }
        }
        syncControlsFromSlot();
        updateBlockPositions();
    }

    /**
     * Copies the current slot into every control. Scales display as truncated percentages, so
     * 0.555 shows as 55%. Positions show with two decimals in the US locale, so
     * applyManualPosition can parse them back with a dot separator.
     */
    private void syncControlsFromSlot() {
        LayerTransform t = slots[currentSlot];
        switchVisible.setChecked(t.selected);
        seekW.setProgress((int)(t.scaleX * 100));
        seekH.setProgress((int)(t.scaleY * 100));
        txtW.setText((int)(t.scaleX * 100) + "%");
        txtH.setText((int)(t.scaleY * 100) + "%");
        txtLayerValue.setText(String.valueOf(t.zOrder));
        editPosX.setText(String.format(Locale.US, "%.2f", t.left));
        editPosY.setText(String.format(Locale.US, "%.2f", t.top));
    }

    /**
     * Moves the current slot one step in stacking order within 0..3 and swaps it with the slot
     * that held the target order. This keeps the four orders a permutation of 0..3 when they start
     * as one. Example: slot 0 at order 0 moved up takes order 1, and the slot that had 1 drops to
     * 0. At either end the clamp leaves the value unchanged and the method returns without
     * redrawing.
     */
    private void changeLayer(int delta) {
        LayerTransform t = slots[currentSlot];
        int newZ = t.zOrder + delta;
        if (newZ < 0) newZ = 0;
        if (newZ > 3) newZ = 3;
        if (newZ == t.zOrder) return;

        for (int i = 0; i < SLOT_COUNT; i++) {
            if (i == currentSlot) continue;
            if (slots[i].zOrder == newZ) {
                slots[i].zOrder = t.zOrder;
                break;
            }
        }
        t.zOrder = newZ;
        updateBlockPositions();
        txtLayerValue.setText("层级: " + newZ);
    }

    // ---- 预设布局 ----

    private static final int PRESET_SINGLE = 0;
    private static final int PRESET_SPLIT_H = 1;
    private static final int PRESET_SPLIT_V = 2;
    private static final int PRESET_PIP = 3;
    private static final int PRESET_TRI = 4;
    private static final int PRESET_QUAD = 5;

    /**
     * First hides every slot and resets stacking order to the slot index, so slots a preset does
     * not list stay hidden with their old rects. The setSlot calls then give left, top, width and
     * height as canvas fractions; the quad preset, for example, places four half-size slots at
     * (0,0), (0.5,0), (0,0.5) and (0.5,0.5).
     */
    private void applyPreset(int preset) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i].selected = false;
            slots[i].zOrder = i;
        }

        switch (preset) {
            case PRESET_SINGLE:
                setSlot(0, 0f, 0f, 1f, 1f, true);
                break;
            case PRESET_SPLIT_H:
                setSlot(0, 0f, 0f, 1f, 0.5f, true);
                setSlot(1, 0f, 0.5f, 1f, 0.5f, true);
                break;
            case PRESET_SPLIT_V:
                setSlot(0, 0f, 0f, 0.5f, 1f, true);
                setSlot(1, 0.5f, 0f, 0.5f, 1f, true);
                break;
            // The small window starts at 0.65 with size 0.3 and ends at 0.95, leaving a 0.05
            // margin on the right and bottom. It draws over slot 0 because its stacking order is
            // 1.
            case PRESET_PIP:
                // 背景全画面
                setSlot(0, 0f, 0f, 1f, 1f, true);
                // 小窗口在右下角
                setSlot(1, 0.65f, 0.65f, 0.3f, 0.3f, true);
                break;
            case PRESET_TRI:
                // 左侧全高
                setSlot(0, 0f, 0f, 0.5f, 1f, true);
                // 右上
                setSlot(1, 0.5f, 0f, 0.5f, 0.5f, true);
                // 右下
                setSlot(2, 0.5f, 0.5f, 0.5f, 0.5f, true);
                break;
            case PRESET_QUAD:
                // 左上
                setSlot(0, 0f, 0f, 0.5f, 0.5f, true);
                // 右上
                setSlot(1, 0.5f, 0f, 0.5f, 0.5f, true);
                // 左下
                setSlot(2, 0f, 0.5f, 0.5f, 0.5f, true);
                // 右下
                setSlot(3, 0.5f, 0.5f, 0.5f, 0.5f, true);
                break;
            default:
                return;
        }
        // Refreshes the controls and redraws; the selected slot index is kept even if that slot is
        // now hidden.
        selectSlot(currentSlot);
        Toast.makeText(this, "预设已套用，可继续微调", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the values as given, without clamping; the presets pass values that already fit
     * inside the canvas.
     */
    private void setSlot(int idx, float x, float y, float w, float h, boolean visible) {
        LayerTransform t = slots[idx];
        t.left = x; t.top = y; t.scaleX = w; t.scaleY = h; t.selected = visible;
    }

    /**
     * Parses both fields and keeps the slot inside the canvas by clamping left to 0..1-width; with
     * width 0.3, an input of 0.9 becomes 0.7. Controls are re-synced afterwards so the fields show
     * the clamped values. Unparseable text, including an empty field, shows a toast and changes
     * nothing.
     */
    private void applyManualPosition() {
        try {
            float x = Float.parseFloat(editPosX.getText().toString().trim());
            float y = Float.parseFloat(editPosY.getText().toString().trim());
            LayerTransform t = slots[currentSlot];
            t.left = clamp(x, 0f, Math.max(0f, 1f - t.scaleX));
            t.top = clamp(y, 0f, Math.max(0f, 1f - t.scaleY));
            updateBlockPositions();
            syncControlsFromSlot();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resizes the current slot so its on-screen pixels match the entered width:height ratio.
     * Because the two scales are fractions of different canvas sides, height = width *
     * canvasW/canvasH / target. Example: on a 675x1200 canvas (ratio 0.5625), width 0.5 with 16:9
     * gives height 0.5*0.5625/1.778 = 0.158, about 338x190 pixels.
     */
    private void applyManualRatio() {
        try {
            float rw = Float.parseFloat(editRatioW.getText().toString().trim());
            float rh = Float.parseFloat(editRatioH.getText().toString().trim());
            if (rw <= 0 || rh <= 0) {
                Toast.makeText(this, "请输入有效比例", Toast.LENGTH_SHORT).show();
                return;
            }
            float targetRatio = rw / rh;
            int canvasW = previewCanvas.getWidth();
            int canvasH = previewCanvas.getHeight();
            // Without a measured canvas the pixel ratio is unknown, so the request is ignored
            // silently.
            if (canvasW <= 0 || canvasH <= 0) return;
            float canvasRatio = (float) canvasW / canvasH;

            LayerTransform t = slots[currentSlot];
            // 保持宽度，按目标比例推算高度；高度超出画布时改为满高并反推宽度
            float newScaleW = t.scaleX;
            float newScaleH = newScaleW * canvasRatio / targetRatio;
            // If the height would overflow, the slot is made full height and the width derived
            // instead. For 1:2 at width 1.0 the height would be 1.125, so the width becomes
            // 0.5/0.5625 = 0.889.
            if (newScaleH > 1.0f) {
                newScaleW = targetRatio * 1.0f / canvasRatio;
                newScaleH = 1.0f;
            }
            t.scaleX = Math.min(newScaleW, 1.0f);
            t.scaleY = Math.min(newScaleH, 1.0f);
            // These setProgress calls are programmatic, so the seek bar listeners ignore them and
            // do not overwrite the computed scales with truncated percentages.
            seekW.setProgress((int)(t.scaleX * 100));
            seekH.setProgress((int)(t.scaleY * 100));
            txtW.setText((int)(t.scaleX * 100) + "%");
            txtH.setText((int)(t.scaleY * 100) + "%");
            updateBlockPositions();
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- 方块位置更新 ----

    private void updateBlockPositions() {
        // Redraws every block from slot state: hidden slots are set to gone, and visible ones are
        // sized and offset by their fractions of the canvas's current pixel size. If the canvas is
        // not measured yet, the method reposts itself to the view's queue and retries after
        // layout.
        int canvasW = previewCanvas.getWidth();
        int canvasH = previewCanvas.getHeight();
        if (canvasW <= 0 || canvasH <= 0) {
            previewCanvas.post(this::updateBlockPositions);
            return;
        }

        for (int i = 0; i < SLOT_COUNT; i++) {
            View block = blocks[i];
            LayerTransform t = slots[i];
            if (!t.selected) {
                block.setVisibility(View.GONE);
                continue;
            }
            block.setVisibility(View.VISIBLE);

            int w = (int) (t.scaleX * canvasW);
            int h = (int) (t.scaleY * canvasH);
            // Truncation can give zero pixels for tiny fractions, so each side is kept at least
            // one pixel.
            if (w < 1) w = 1;
            if (h < 1) h = 1;

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = (int) (t.left * canvasW);
            lp.topMargin = (int) (t.top * canvasH);
            block.setLayoutParams(lp);

            // A fresh background is built each time so the outline follows the selection; only the
            // current slot gets the 3-pixel white stroke.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(blockColors[i]);
            if (i == currentSlot) {
                bg.setStroke(3, 0xFFFFFFFF);
            }
            block.setBackground(bg);
        }

        // 按 zOrder 调整 z-index -- 重新 addView 排序
        Integer[] order = new Integer[SLOT_COUNT];
        // Slot indices are sorted by stacking order; Arrays.sort on objects is stable, so equal
        // orders keep slot index order.
        for (int i = 0; i < SLOT_COUNT; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Integer.compare(slots[a].zOrder, slots[b].zOrder));

        // 移除所有 -> 按 zOrder 顺序添加
        previewCanvas.removeView(blocks[0]);
        previewCanvas.removeView(blocks[1]);
        previewCanvas.removeView(blocks[2]);
        previewCanvas.removeView(blocks[3]);
        // addView appends, and a FrameLayout draws later children on top, so re-adding in
        // ascending order puts the highest order in front. Hidden blocks stay detached, and all
        // re-added blocks end up after any other canvas children.
        for (int idx : order) {
            if (slots[idx].selected) {
                previewCanvas.addView(blocks[idx]);
            }
        }
    }

    // ---- 保存 ----

    private void showSaveDialog() {
        // Asks for a name. The positive button rejects a blank name with a toast; otherwise it
        // saves and, on success, returns RESULT_OK with the name in the templateName extra and
        // closes the activity. The dialog itself closes whichever button is pressed.
        EditText input = new EditText(this);
        input.setHint("输入模板名称");
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle("保存自定义模板")
                .setView(input)
                .setPositiveButton("保存", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(this, "请输入模板名称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (saveTemplate(name)) {
                        Intent result = new Intent();
                        result.putExtra("templateName", name);
                        setResult(RESULT_OK, result);
                        finish();
                    } else {
                        Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 保存当前编辑器布局为 LayerTemplate (JSON)，存入 SharedPreferences。
     * @return true 保存成功
     */
    private boolean saveTemplate(String name) {
        // Builds one layer per slot, hidden ones included, carrying the slot's rect and visibility
        // flag and pointing at a numbered placeholder image source. The JSON is stored under
        // template_ plus the name, so saving the same name replaces the earlier entry. apply()
        // writes asynchronously, so true means the edit was queued; failures while building or
        // serialising are logged and return false.
        try {
            LayerTemplate.Orientation orientation = (canvasOrientation == 0)
                    ? LayerTemplate.Orientation.LANDSCAPE
                    : LayerTemplate.Orientation.PORTRAIT;

            List<CompositingLayer> layers = new ArrayList<>();
            for (int i = 0; i < SLOT_COUNT; i++) {
                LayerTransform slot = slots[i];
                VideoSource.Image placeholder = new VideoSource.Image(
                        "tmpl_src_" + i,
                        "素材" + (i + 1),
                        "",
                        false
                );
                LayerRect rect = new LayerRect(slot.left, slot.top, slot.scaleX, slot.scaleY);
                CompositingLayer layer = new CompositingLayer(
                        "tmpl_" + i,
                        placeholder,
                        rect,
                        Rotation.R0,
                        1.0f,
                        slot.selected,
                        true
                );
                layers.add(layer);
            }

            LayerTemplate template = new LayerTemplate(name, orientation, layers);
            String json = template.toJson(gson);

            SharedPreferences.Editor editor = getSharedPreferences("pridevia_templates", MODE_PRIVATE).edit();
            editor.putString("template_" + name, json);
            editor.apply();

            // Only the first 80 characters are logged; Math.min keeps substring in range for short
            // JSON.
            Log.d(TAG, "Template saved (gson format): " + name + " -> " + json.substring(0, Math.min(80, json.length())));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveTemplate failed", e);
            return false;
        }
    }

    /**
     * 从 SharedPreferences 读取模板（JSONArray 格式）。
     */
    public static LayerTransform[] loadTemplate(Context context, String name) {
        // Expects a JSON array of objects with rect_x, rect_y, rect_width and rect_height. The
        // optional visible, zOrder and slotIndex default to true, the array position and the array
        // position. Returns null when the key is absent, and also on a parse error, fewer than
        // four entries or a slotIndex outside 0..3, since those throw inside the try. A duplicate
        // slotIndex overwrites the earlier entry and can leave another position null.
        try {
            SharedPreferences prefs = context.getSharedPreferences("custom_templates", MODE_PRIVATE);
            String json = prefs.getString(name, null);
            if (json == null) return null;

            JSONArray arr = new JSONArray(json);
            LayerTransform[] slots = new LayerTransform[SLOT_COUNT];
            for (int i = 0; i < SLOT_COUNT; i++) {
                JSONObject obj = arr.getJSONObject(i);
                LayerTransform t = new LayerTransform();
                t.left = (float) obj.getDouble("rect_x");
                t.top = (float) obj.getDouble("rect_y");
                t.scaleX = (float) obj.getDouble("rect_width");
                t.scaleY = (float) obj.getDouble("rect_height");
                t.selected = obj.optBoolean("visible", true);
                t.zOrder = obj.optInt("zOrder", i);
                int slotIdx = obj.optInt("slotIndex", i);
                slots[slotIdx] = t;
            }
            return slots;
        } catch (Exception e) {
            Log.e(TAG, "loadTemplate failed", e);
            return null;
        }
    }

    /**
     * 从 SharedPreferences 读取所有自定义模板名称。
     */
    public static List<String> getCustomTemplateNames(Context context) {
        // Every key in the preferences file counts as a name; the list follows the key set's order
        // and is not sorted.
        SharedPreferences prefs = context.getSharedPreferences("custom_templates", MODE_PRIVATE);
        java.util.Set<String> keys = prefs.getAll().keySet();
        return new ArrayList<>(keys);
    }

    // ---- 拖拽编辑模式：单指拖动当前槽位，双指缩放 ----

    private void initTouchHandling() {
        // Only single-pointer events drive dragging; with two or more pointers the listener
        // returns false after the scale detector has seen the event.
        scaleDetector = new ScaleGestureDetector(this, new TemplateEditorActivity.ZoomScaleListener(this));
        previewCanvas.setOnTouchListener((view, event) -> {
            scaleDetector.onTouchEvent(event);

            int action = event.getActionMasked();
            int count = event.getPointerCount();

            if (count == 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        // Returning true on down keeps the following moves and the up coming to
                        // this listener.
                        isDragging = true;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (isDragging) {
                            // Deltas become canvas fractions, so 67.5 px on a 675-px-wide canvas
                            // moves left by 0.1; the result is then clamped so the slot stays
                            // inside.
                            float dx = event.getX() - lastTouchX;
                            float dy = event.getY() - lastTouchY;
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();

                            int canvasW = previewCanvas.getWidth();
                            int canvasH = previewCanvas.getHeight();
                            if (canvasW > 0 && canvasH > 0) {
                                LayerTransform t = slots[currentSlot];
                                t.left = clamp(t.left + dx / canvasW, 0f, Math.max(0f, 1f - t.scaleX));
                                t.top = clamp(t.top + dy / canvasH, 0f, Math.max(0f, 1f - t.scaleY));
                                updateBlockPositions();
                            }
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isDragging = false;
                        return true;
                }
            }
            return false;
        });
    }

    /**
     * 缩放手势监听器 — 按缩放因子调整当前槽位宽高并同步控件。
     */
    private static class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final TemplateEditorActivity activity;
        ZoomScaleListener(TemplateEditorActivity activity) { this.activity = activity; }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Both axes are multiplied by the same incremental factor, so the slot keeps its
            // proportions until one side hits a clamp limit; for example, 0.5 scaled by 1.1 gives
            // 0.55.
            float factor = detector.getScaleFactor();
            // Degenerate factors are rejected. Returning false tells the detector the event was
            // not handled, so it keeps accumulating the factor.
            if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;

            LayerTransform t = activity.slots[activity.currentSlot];
            t.scaleX = clampScale(t.scaleX * factor);
            t.scaleY = clampScale(t.scaleY * factor);

            // Controls are updated by hand because setProgress is programmatic and the seek bar
            // listeners ignore it.
            activity.seekW.setProgress((int) (t.scaleX * 100));
            activity.seekH.setProgress((int) (t.scaleY * 100));
            activity.txtW.setText((int) (t.scaleX * 100) + "%");
            activity.txtH.setText((int) (t.scaleY * 100) + "%");
            activity.updateBlockPositions();
            return true;
        }
    }

    // ---- 工具 ----

    static float clampScale(float v) { return clamp(v, 0.05f, 1.0f); }

    /**
     * Clamps v into [min, max]; clampScale uses the range 0.05..1, so a slot never shrinks below
     * 5% of a canvas side. A NaN input passes through as NaN.
     */
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }
}
