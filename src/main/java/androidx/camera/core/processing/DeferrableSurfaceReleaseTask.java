/*
 * Lets a DeferrableSurface release step be posted to an executor: mode 0 closes the surface, and
 * any other mode lowers its use count by one.
 */
package androidx.camera.core.processing;

import androidx.camera.core.impl.DeferrableSurface;

public final class DeferrableSurfaceReleaseTask implements Runnable {

    public final int mode;

    public final DeferrableSurface surface;

    public DeferrableSurfaceReleaseTask(DeferrableSurface surface, int mode) {
        this.mode = mode;
        this.surface = surface;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        DeferrableSurface deferrableSurface = this.surface;
        // Running the same task twice repeats its step, for example decrementing the use count
        // twice.
        switch (mode) {
            case 0:
                deferrableSurface.close();
                return;
            default:
                deferrableSurface.decrementUseCount();
                return;
        }
    }
}
