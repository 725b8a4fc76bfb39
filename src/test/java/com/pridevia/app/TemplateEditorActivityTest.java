/*
 * Drives the layout template editor on a portrait phone-sized screen through real touch events. It
 * scrolls the preset row to the quad preset and picks it, then checks that four quarter-size
 * blocks appear on the canvas. It moves and narrows one slot, saves the template under a name and
 * checks the activity result. Finally it reads the template back through the repository,
 * confirming that the slot's rectangle was stored as fractions of the canvas.
 */
package com.pridevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.GsonBuilder;
import com.pridevia.app.data.repository.AndroidTemplateRepository;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.LayerTemplate;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter;

import live.yidaobo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateEditorActivityTest {

    /**
     * Searches depth first, returning the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; recycle returns the event to
        // the pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void laysOutFourSlotsMovesResizesAndSavesATemplate() throws Exception {
        // As the assertions show, an orient extra of 1 ends with the saved template marked
        // PORTRAIT.
        Intent intent = new Intent().putExtra("orient", 1);
        ActivityController<TemplateEditorActivity> controller =
                Robolectric.buildActivity(TemplateEditorActivity.class, intent);
        TemplateEditorActivity activity = controller.get();
        // The Gson is set between get() and setup(), so the lifecycle run by setup uses this
        // instance, and the repository below reads back with the same adapter.
        activity.gson = new GsonBuilder().registerTypeAdapter(VideoSource.class, new VideoSourceTypeAdapter()).create();
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();

        FrameLayout canvas = activity.findViewById(R.id.previewCanvas);
        // On a portrait phone the preset row is wider than the window: a drag along it through the window brings
        // 四分 into view whole, and a tap there picks it.
        View window = activity.getWindow().getDecorView();
        View quad = activity.findViewById(R.id.presetQuad);
        int[] at = new int[2];
        quad.getLocationInWindow(at);
        float y = at[1] + quad.getHeight() / 2f;
        // The drag starts 10 px from the right edge and moves left in 20 px steps: width-30,
        // width-50, and on down to the last x that is still at least 10.
        touch(window, MotionEvent.ACTION_DOWN, window.getWidth() - 10, y);
        for (int x = window.getWidth() - 30; x >= 10; x -= 20) touch(window, MotionEvent.ACTION_MOVE, x, y);
        // The finger rests before it lifts, so the row doesn't fling.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        touch(window, MotionEvent.ACTION_MOVE, 10, y);
        touch(window, MotionEvent.ACTION_UP, 10, y);
        shadowOf(Looper.getMainLooper()).idle();
        quad.getLocationInWindow(at);
        // The quad preset must now lie wholly inside the window, so a tap at its centre lands on
        // it.
        assertTrue(at[0] >= 0 && at[0] + quad.getWidth() <= window.getWidth());
        touch(window, MotionEvent.ACTION_DOWN, at[0] + quad.getWidth() / 2f, y);
        touch(window, MotionEvent.ACTION_UP, at[0] + quad.getWidth() / 2f, y);
        shadowOf(Looper.getMainLooper()).idle();
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        assertTrue(w > 0 && h > 0);
        // Quad: four visible quarter blocks.
        for (int id : new int[]{R.id.block0, R.id.block1, R.id.block2, R.id.block3}) {
            assertTrue(activity.findViewById(id).getParent() == canvas && activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
        FrameLayout.LayoutParams quarter = (FrameLayout.LayoutParams) activity.findViewById(R.id.block3).getLayoutParams();
        // Block 3 is the bottom-right quarter: on a 1000x1600 canvas it would be 500 wide, with
        // margins of 500 and 800.
        assertEquals(w / 2, quarter.width);
        assertEquals((int) (0.5f * w), quarter.leftMargin);
        assertEquals((int) (0.5f * h), quarter.topMargin);

        // Slot 2 (bottom left): drag it a quarter of the canvas to the right, then narrow it to 30%.
        activity.findViewById(R.id.tabSlot1).performClick();
        activity.findViewById(R.id.tabSlot2).performClick();
        // Dragging from (10,10) by a quarter of the canvas width moves the selected slot 2 right
        // by w/4; the 2 px tolerance below allows for rounding.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 10 + w / 4f, 10);
        touch(canvas, MotionEvent.ACTION_UP, 10 + w / 4f, 10);
        SeekBar seekW = activity.findViewById(R.id.seekW);
        // Calling the listener directly with progress 30 sets the width to 30%; on a 1000 px
        // canvas that is 300.
        shadowOf(seekW).getOnSeekBarChangeListener().onProgressChanged(seekW, 30, true);
        FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) activity.findViewById(R.id.block2).getLayoutParams();
        assertEquals((int) (0.3f * w), moved.width);
        assertEquals(w / 4, moved.leftMargin, 2);

        activity.findViewById(R.id.btnSaveTemplate).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Quad");
        // Saving finishes the activity with RESULT_OK and the entered name in the templateName
        // extra.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Quad", shadowOf(activity).getResultIntent().getStringExtra("templateName"));

        // The repository reads it back.
        LayerTemplate saved = null;
        // If several templates are named Quad, the last one in the list is kept.
        for (LayerTemplate t : new AndroidTemplateRepository(activity, activity.gson).getTemplates().getValue()) {
            if (t.getName().equals("Quad")) saved = t;
        }
        assertEquals(LayerTemplate.Orientation.PORTRAIT, saved.getOrientation());
        assertEquals(4, saved.getLayers().size());
        LayerRect rect = saved.getLayers().get(2).getRect();
        // The rectangle is stored in canvas fractions: the w/4 margin reads back as 0.25, and the
        // bottom-left slot's top as 0.5.
        assertEquals(0.25f, rect.getX(), 0.01f);
        assertEquals(0.5f, rect.getY(), 0.01f);
        assertEquals(0.3f, rect.getWidth(), 0.001f);
    }
}
