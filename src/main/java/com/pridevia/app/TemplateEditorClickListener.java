/*
 * Routes clicks from the template editor's buttons to static handlers on TemplateEditorActivity,
 * choosing the handler by an action number fixed at construction. Each instance is tied to one
 * editor and one action, and the clicked view is passed through unchanged.
 */
package com.pridevia.app;

import android.view.View;

public final class TemplateEditorClickListener implements View.OnClickListener {

    public final TemplateEditorActivity editor;
    /**
     * Values 0 to 10 select the six preset layouts, manual ratio, apply position, layer up, layer
     * down and save.
     */
    public final int actionId;

    public TemplateEditorClickListener(TemplateEditorActivity editor, int actionId) {
        this.editor = editor;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(View v) {
        switch (actionId) {
            case 0:
                TemplateEditorActivity.onPresetSingleClick(editor, v);
                break;
            case 1:
                TemplateEditorActivity.onPresetTriClick(editor, v);
                break;
            case 2:
                TemplateEditorActivity.onPresetPipClick(editor, v);
                break;
            case 3:
                TemplateEditorActivity.onPresetSplitVClick(editor, v);
                break;
            case 4:
                TemplateEditorActivity.onPresetSplitHClick(editor, v);
                break;
            case 5:
                TemplateEditorActivity.onPresetQuadClick(editor, v);
                break;
            case 6:
                TemplateEditorActivity.onManualRatioClick(editor, v);
                break;
            case 7:
                TemplateEditorActivity.onApplyPositionClick(editor, v);
                break;
            case 8:
                TemplateEditorActivity.onLayerUpClick(editor, v);
                break;
            case 9:
                TemplateEditorActivity.onLayerDownClick(editor, v);
                break;
            case 10:
                TemplateEditorActivity.onSaveButtonClick(editor, v);
                break;
            // Any other value, including negatives or an id above 10, runs the cancel handler, so
            // a wrong id is not rejected.
            default:
                TemplateEditorActivity.onCancelClick(editor, v);
                break;
        }
    }
}
