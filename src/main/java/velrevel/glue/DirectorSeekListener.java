/*
 * Writes user seek-bar moves into the activity's director and redraws: mode 0 sets alpha and also
 * invalidates the minimap, while any other mode sets targetScore. Both clamp to the same ranges
 * computeStitch gives overlap and rightDy.
 */
package velrevel.glue;

import android.view.View;
import android.widget.SeekBar;

import com.pridevia.app.velrevel.VelreVelActivity;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

public final class DirectorSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final VelreVelActivity activity;

    public DirectorSeekListener(VelreVelActivity velreVelActivity, int mode) {
        this.mode = mode;
        this.activity = velreVelActivity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int currentMode = this.mode;
        VelreVelActivity velreVelActivity = this.activity;
        switch (currentMode) {
            default: {
                if (!fromUser) break;
                PoseSmoother viewportDirector = velreVelActivity.director;
                // getClass() serves only as a null check on director.
                viewportDirector.getClass();
                // Progress 50 maps to 0 and each step adds 0.002, so 75 gives 0.05 and 0 gives
                // -0.1, which is clamped to -0.05.
                viewportDirector.targetScore = RangesKt.coerceIn((float)(progress - 50) / 500.0f, -0.05f, 0.05f);
                velreVelActivity.applyViewportToLayers();
                break;
            }
            case 0: {
                if (!fromUser) break;
                PoseSmoother viewportDirector = velreVelActivity.director;
                viewportDirector.getClass();
                // Progress 60 gives 0.3; anything above 86 clamps to 0.43.
                viewportDirector.alpha = RangesKt.coerceIn((float)progress / 200.0f, 0.0f, 0.43f);
                velreVelActivity.applyViewportToLayers();
                View view = velreVelActivity.minimap;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("minimap");
                    throw null;
                }
                view.invalidate();
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
