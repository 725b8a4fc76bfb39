/*
 * One Comparator type whose ordering rule is chosen by mode: session output configs are sorted
 * through SurfaceSorter, while Integer values are ordered through a Main5Activity or
 * TemplateEditorActivity method with owner as the instance.
 */
package androidx.camera.core.internal.compat.workaround;

import androidx.camera.core.impl.SessionConfig;

import com.pridevia.app.Main5Activity;
import com.pridevia.app.TemplateEditorActivity;

import java.util.Comparator;

// Comparator whose comparison is selected by mode.
public final class a_2 implements Comparator {

    public final int mode;

    public final Object owner;

    public a_2(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final int compare(Object left, Object right) {
        int mode = this.mode;
        Object owner = this.owner;
        // Mode 2 and any other unlisted value fall to the template slot comparison; owner and both
        // operands must match the chosen mode or the cast fails.
        switch (mode) {
            case 0:
                return SurfaceSorter.a((SurfaceSorter) owner, (SessionConfig.OutputConfig) left, (SessionConfig.OutputConfig) right);
            case 1:
                return Main5Activity.relayExposureComparison((Main5Activity) owner, (Integer) left, (Integer) right);
            default:
                return TemplateEditorActivity.compareSlotOrder((TemplateEditorActivity) owner, (Integer) left, (Integer) right);
        }
    }
}
