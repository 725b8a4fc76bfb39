/*
 * Deferred task that runs one of two TemplateEditorActivity steps on the given activity. Mode 0
 * updates block positions through updateBlockPositions2, and any other mode calls onCanvasLaidOut.
 * Nothing besides the activity and the mode is read.
 */
package com.pridevia.app;

public final class TemplateEditorRunnable implements Runnable {
    public final int mode;
    public final TemplateEditorActivity activity;

    public TemplateEditorRunnable(TemplateEditorActivity activity, final int mode) {
        this.mode = mode;
        
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final int mode = this.mode;
        final TemplateEditorActivity activity = this.activity;
        switch (mode) {
            default: {
                TemplateEditorActivity.onCanvasLaidOut(activity);
                return;
            }
            case 0: {
                TemplateEditorActivity.updateBlockPositions2(activity);
                return;
            }
        }
    }
}
