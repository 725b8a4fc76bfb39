/*
 * A single function type that either builds a DefaultSurfaceProcessor from a DynamicRange in mode
 * 0, or passes a video profile to BackupHdrProfileEncoderProfilesProvider.a in any other mode.
 */
package androidx.camera.core.processing;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.impl.EncoderProfilesProxy;
import androidx.camera.video.internal.BackupHdrProfileEncoderProfilesProvider;

public final class h_2 implements n.a_2 {

    public final int mode;

    public h_2(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object input) {
        switch (this.mode) {
            case 0:
                // A new processor is created on every apply call.
                return new DefaultSurfaceProcessor((DynamicRange) input);
            default:
                return BackupHdrProfileEncoderProfilesProvider.a((EncoderProfilesProxy.VideoProfileProxy) input);
        }
    }
}
