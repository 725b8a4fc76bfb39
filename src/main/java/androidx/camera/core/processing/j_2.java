/*
 * Runs one single-object release or notification step later: lowering a settable surface's use
 * count, closing a surface output, telling a surface request no surface will come, or calling into
 * DefaultSurfaceProcessor or SurfaceProcessorNode. Mode selects the step and the cast of target.
 */
package androidx.camera.core.processing;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;

// Runnable whose action is selected by mode.
public final class j_2 implements Runnable {

    public final int mode;

    public final Object target;

    public j_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object target = this.target;
        // Mode 5 and every other value not matched here run SurfaceProcessorNode.c.
        switch (mode) {
            case 0:
                ((SurfaceEdge.SettableSurface) target).decrementUseCount();
                return;
            case 1:
                ((SurfaceOutput) target).close();
                return;
            case 2:
                SurfaceRequest surfaceRequest = (SurfaceRequest) target;
                surfaceRequest.willNotProvideSurface();
                return;
            case 3:
                // Mode 3 holds a completer, not a processor, even though the call goes to
                // DefaultSurfaceProcessor.
                DefaultSurfaceProcessor.a((r.h_2) target);
                return;
            case 4:
                DefaultSurfaceProcessor.l((DefaultSurfaceProcessor) target);
                return;
            default:
                SurfaceProcessorNode.c((SurfaceProcessorNode) target);
                return;
        }
    }
}
