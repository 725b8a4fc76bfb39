/*
 * Captures an adapter, one tag item and a mode at construction. Each click then calls the matching
 * static adapter handler with the item and the clicked view.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;

/**
 * Click listener for TagLayerActivity's TagTemplateAdapter; dispatches to
 * {@code onCustomItemClick}, {@code onBuiltInItemClick} or {@code onAddItemClick}
 * based on mode.
 */
public final class TagTemplateClickListener implements View.OnClickListener {

    public final TagLayerActivity.TagTemplateAdapter adapter;
    /**
     * The item is bound when the listener is made, so a click acts on that item even if the
     * adapter's data changes later.
     */
    public final TagLayerActivity.TagItem item;
    public final int mode;

    public TagTemplateClickListener(TagLayerActivity.TagTemplateAdapter adapter,
                                    TagLayerActivity.TagItem item,
                                    int mode) {
        this.mode = mode;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 handles a custom item and mode 1 a built-in item. Any other value, such as 2, is
        // treated as the add action.
        switch (mode) {
            case 0:
                TagLayerActivity.TagTemplateAdapter.onCustomItemClick(adapter, item, view);
                return;
            case 1:
                TagLayerActivity.TagTemplateAdapter.onBuiltInItemClick(adapter, item, view);
                return;
            default:
                TagLayerActivity.TagTemplateAdapter.onAddItemClick(adapter, item, view);
                return;
        }
    }
}
