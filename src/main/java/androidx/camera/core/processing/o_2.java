/*
 * Acts as a completer attacher for a settable surface in mode 0 or a surface output in other
 * modes, and also as a transformation info listener that hands each update to
 * SurfaceProcessorNode.a with target treated as a Map.
 */
package androidx.camera.core.processing;

import androidx.camera.core.SurfaceRequest;

import java.util.Map;

import r.i_2;

public final class o_2 implements i_2, SurfaceRequest.TransformationInfoListener {

    public final int mode;

    public final Object target;

    public o_2(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object attachCompleter(r.h_2 completer) {
        int mode = this.mode;
        Object target = this.target;
        // The value returned by the chosen method is passed back unchanged.
        switch (mode) {
            case 0:
                return SurfaceEdge.SettableSurface.d((SurfaceEdge.SettableSurface) target, completer);
            default:
                return SurfaceOutputImpl.b((SurfaceOutputImpl) target, completer);
        }
    }

    /**
     * This path ignores mode, so it only works when target is a Map; an instance made for
     * attachCompleter fails the cast here.
     */
    @Override
    public final void onTransformationInfoUpdate(SurfaceRequest.TransformationInfo transformationInfo) {
        SurfaceProcessorNode.a((Map) this.target, transformationInfo);
    }
}
