/*
 * Posts one DefaultSurfaceProcessor, SurfaceOutputImpl or SurfaceProcessorWithExecutor call as a
 * Runnable, with target as the receiving object and argument as its single parameter. Mode picks
 * the method and the cast of argument: a pending snapshot, an AtomicReference, a SurfaceOutput or
 * a SurfaceRequest.
 */
package androidx.camera.core.processing;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;

import java.util.concurrent.atomic.AtomicReference;

// Runnable whose action is selected by mode.
public final class d implements Runnable {

    public final int mode;

    public final Object target;

    public final Object argument;

    public d(Object target, int mode, Object argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object argument = this.argument;
        Object target = this.target;
        // Modes 0 to 4 are listed; 5 and any other value go to SurfaceProcessorWithExecutor.b with
        // a SurfaceOutput.
        switch (mode) {
            case 0:
                DefaultSurfaceProcessor.h((DefaultSurfaceProcessor) target, (DefaultSurfaceProcessor.PendingSnapshot) argument);
                return;
            case 1:
                // The AtomicReference passed on is the same object the poster holds, so a value
                // the callee sets in it is visible to the poster afterwards.
                SurfaceOutputImpl.a((SurfaceOutputImpl) target, (AtomicReference) argument);
                return;
            case 2:
                DefaultSurfaceProcessor.c((DefaultSurfaceProcessor) target, (SurfaceOutput) argument);
                return;
            case 3:
                DefaultSurfaceProcessor.d((DefaultSurfaceProcessor) target, (SurfaceRequest) argument);
                return;
            case 4:
                SurfaceProcessorWithExecutor.a((SurfaceProcessorWithExecutor) target, (SurfaceRequest) argument);
                return;
            default:
                SurfaceProcessorWithExecutor.b((SurfaceProcessorWithExecutor) target, (SurfaceOutput) argument);
                return;
        }
    }
}
