/*
 * Click listener that keeps a slot index and hands it, with the owning Main5Activity and the
 * clicked view, to a static handler chosen by mode. This lets each button have its own instance
 * carrying its own index.
 */
package com.pridevia.app;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final int mode;
    public final Main5Activity activity;
    /**
     * Fixed at construction and forwarded unchanged, so no bounds check happens here.
     */
    public final int index;

    public IndexedClickListener(Main5Activity activity, int index, int mode) {
        this.mode = mode;
        
        this.activity = activity;
        this.index = index;
    }
    
    @Override
    public final void onClick(final View view) {
        final int mode = this.mode;
        final int index = this.index;
        final Main5Activity main5Activity = this.activity;
        // Only mode 0 reaches selectSlotLayer; every other value goes to refreshSlotThumbnail.
        switch (mode) {
            default: {
                Main5Activity.refreshSlotThumbnail(main5Activity, index, view);
                return;
            }
            case 0: {
                Main5Activity.selectSlotLayer(main5Activity, index, view);
                return;
            }
        }
    }
}
