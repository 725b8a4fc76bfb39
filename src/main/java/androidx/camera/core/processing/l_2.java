/*
 * Carries two ints and a target so either SurfaceEdge.a or AndroidPlatformSurface.applyUpdate can
 * run later with them. Mode 0 picks the surface edge; any other value treats target as a platform
 * surface.
 */
package androidx.camera.core.processing;

import com.pridevia.app.platform.AndroidPlatformSurface;

public final class l_2 implements Runnable {

    public final int mode;

    public final Object target;

    public final int firstValue;

    public final int secondValue;

    /**
     * The ints are stored as given and passed in the same order, firstValue then secondValue, to
     * whichever call mode selects.
     */
    public l_2(int firstValue, int secondValue, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int secondValue = this.secondValue;
        int firstValue = this.firstValue;
        Object target = this.target;
        switch (mode) {
            case 0:
                SurfaceEdge.a((SurfaceEdge) target, firstValue, secondValue);
                break;
            default:
                AndroidPlatformSurface.applyUpdate((AndroidPlatformSurface) target, firstValue, secondValue);
                break;
        }
    }
}
