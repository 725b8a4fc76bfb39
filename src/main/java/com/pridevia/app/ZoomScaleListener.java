/*
 * Pinch handler for the template editor. It multiplies the selected slot's scale by the gesture
 * factor, clamps it, mirrors it into both sliders and redraws.
 */
package com.pridevia.app;

import android.view.ScaleGestureDetector;

/**
 * Pinch gesture -> scale of the current slot (X and Y together).
 */
public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final TemplateEditorActivity activity;

    public ZoomScaleListener(TemplateEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        LayerTransform slot = TemplateEditorActivity.getSlots(activity)[TemplateEditorActivity.getCurrentSlot(activity)];
        // The factor is relative to the previous scale event, so it compounds: 1.0 then factors
        // 1.1 and 1.1 gives 1.21 before clamping.
        slot.scaleX = TemplateEditorActivity.clampScale(slot.scaleX * factor);
        slot.scaleY = TemplateEditorActivity.clampScale(slot.scaleY * factor);
        // The cast truncates, so scale 1.219 sets progress 121; the slider listeners then refresh
        // their percent labels.
        TemplateEditorActivity.getSeekW(activity).setProgress((int) (slot.scaleX * 100));
        TemplateEditorActivity.getSeekH(activity).setProgress((int) (slot.scaleY * 100));
        TemplateEditorActivity.refreshBlocks(activity);
        return true;
    }
}
