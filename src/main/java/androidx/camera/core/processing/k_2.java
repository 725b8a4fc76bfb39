/*
 * Posts one of three SurfaceEdge static steps for a captured edge, chosen by mode.
 */
package androidx.camera.core.processing;

public final class k_2 implements Runnable {

    public final int mode;

    public final SurfaceEdge surfaceEdge;

    public k_2(SurfaceEdge surfaceEdge, int mode) {
        this.mode = mode;
        this.surfaceEdge = surfaceEdge;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        SurfaceEdge surfaceEdge = this.surfaceEdge;
        // Mode 1 and the default both call SurfaceEdge.d, so 1, 3 or any value other than 0 and 2
        // behave alike.
        switch (mode) {
            case 0:
                SurfaceEdge.e(surfaceEdge);
                return;
            case 1:
                SurfaceEdge.d(surfaceEdge);
                return;
            case 2:
                SurfaceEdge.c(surfaceEdge);
                return;
            default:
                SurfaceEdge.d(surfaceEdge);
                return;
        }
    }
}
