/*
 * Click listener shared by two editors. Each constructor fixes the mode together with the activity
 * type, which is what makes the casts in onClick hold.
 */
package com.pridevia.app;

import android.view.View;

import com.pridevia.app.overlaylayer.editor.BaseLayerEditorActivity;

import androidx.appcompat.app.AppCompatActivity;

public final class TemplateClickListener implements View.OnClickListener {
    public final int mode;
    public final AppCompatActivity activity;
    public final int idx;

    public TemplateClickListener(TemplateEditorActivity activity, int idx) {
        this.mode = 0;
        
        this.activity = activity;
        this.idx = idx;
    }
    
    public TemplateClickListener(BaseLayerEditorActivity activity) {
        this.mode = 1;
        
        this.activity = activity;
        // The layer-editor form always passes 4 as the index to onDpadClick.
        this.idx = 4;
    }
    
    @Override
    public final void onClick(final View view) {
        final int mode = this.mode;
        final int idx = this.idx;
        final AppCompatActivity activity = this.activity;
        // Mode 0 sends a tab click with its index to TemplateEditorActivity. Mode 1 reaches the
        // default branch and BaseLayerEditorActivity's d-pad handler, which takes the index first.
        switch (mode) {
            default: {
                BaseLayerEditorActivity.onDpadClick(idx, (BaseLayerEditorActivity)activity, view);
                return;
            }
            case 0: {
                TemplateEditorActivity.onTabClick((TemplateEditorActivity)activity, idx, view);
                return;
            }
        }
    }
}
