/*
 * Zero-argument callback bound to an OverlayLayerManager. Kind 0 opens the "overlay_layers"
 * preferences from the manager's context in private mode (0). Any other kind refreshes the layer
 * views, saves the configs and returns Unit.
 */
package app.overlay;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class ManagerFunction extends Lambda implements Function0 {
    public final int kind;
    public final OverlayLayerManager manager;

    public ManagerFunction(OverlayLayerManager overlayLayerManager, int i) {
        super(0);
        this.kind = i;
        this.manager = overlayLayerManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.manager.context.getSharedPreferences("overlay_layers", 0);
            default:
                this.manager.refreshViews();
                this.manager.saveConfigs();
                return Unit.INSTANCE;
        }
    }
}
