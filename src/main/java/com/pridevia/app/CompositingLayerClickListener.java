/*
 * A single click-listener class serves the per-layer buttons of the compositing layer list. The
 * kind selects the Main5Activity static handler, and the bound layer and the clicked view are
 * passed through to it.
 */
package com.pridevia.app;

import android.view.View;

import com.pridevia.core.domain.entity.CompositingLayer;

public final class CompositingLayerClickListener implements View.OnClickListener {
    public final int kind;
    public final Main5Activity activity;
    public final CompositingLayer layer;

    public CompositingLayerClickListener(Main5Activity main5Activity, CompositingLayer compositingLayer, int kind) {
        this.kind = kind;
        this.activity = main5Activity;
        this.layer = compositingLayer;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        CompositingLayer compositingLayer = this.layer;
        Main5Activity main5Activity = this.activity;
        // Kinds 0 to 3 map to toggle visibility, rotate, move up and remove. Any other value, such
        // as 4, is routed to the layer's settings handler, so an unknown kind never goes
        // unhandled.
        switch (kind) {
            case 0:
                Main5Activity.toggleSlotLayerVisible(main5Activity, compositingLayer, view);
                break;
            case 1:
                Main5Activity.rotateSlotLayer(main5Activity, compositingLayer, view);
                break;
            case 2:
                Main5Activity.moveSlotLayerUp(main5Activity, compositingLayer, view);
                break;
            case 3:
                Main5Activity.removeSlotLayer(main5Activity, compositingLayer, view);
                break;
            default:
                Main5Activity.relaySlotSettingsClick(main5Activity, compositingLayer, view);
                break;
        }
    }
}
