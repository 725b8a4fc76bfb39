/*
 * Animates the viewport on the activity's main handler, reposting itself every 30 ms and doing
 * nothing else while calibrating. Each tick may move the target, then springs centerX, centerY and
 * size toward offsetX, offsetY and rate, clamps the box inside the unit square, and redraws only
 * on noticeable movement.
 */
package velrevel.glue;

import android.view.View;

import com.pridevia.app.velrevel.VelreVelActivity;

import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;

public final class DirectorTickRunnable implements Runnable {
    public final VelreVelActivity activity;

    public DirectorTickRunnable(VelreVelActivity velreVelActivity) {
        this.activity = velreVelActivity;
    }

    @Override
    public final void run() {
        VelreVelActivity velreVelActivity = this.activity;
        long now = System.currentTimeMillis();
        if (!velreVelActivity.calibrating) {
            PoseSmoother viewportDirector = velreVelActivity.director;
            float startX = viewportDirector.centerX;
            float startY = viewportDirector.centerY;
            float startSize = viewportDirector.size;
            if (viewportDirector.mode == ControlMode.CRUISE) {
                // In CRUISE mode the x target swings sinusoidally around 0.5 with an amplitude of
                // half the scale minus 0.02, and its phase advances by tiltLimit times 0.03 each
                // tick.
                viewportDirector.momentum += viewportDirector.tiltLimit * 0.03f;
                viewportDirector.offsetX = (viewportDirector.getScale() / 2.0f - 0.02f) * (float)Math.sin(viewportDirector.momentum) + 0.5f;
                viewportDirector.rate = viewportDirector.getScale();
                viewportDirector.update();
            }
            // In AI mode, once 2500 ms pass without an update, each tick grows rate by 0.012 up to
            // getScale() and moves offsetX a quarter of the way to 0.5, so 0.9 becomes 0.8.
            if (viewportDirector.mode == ControlMode.AI && now - viewportDirector.lastUpdateMillis > 2500L) {
                viewportDirector.rate = RangesKt.coerceAtMost(viewportDirector.rate + 0.012f, viewportDirector.getScale());
                viewportDirector.offsetX = viewportDirector.offsetX * 0.75f + 0.125f;
                viewportDirector.update();
            }
            // damped spring toward the target position and size
            if (Math.abs(viewportDirector.offsetX - viewportDirector.centerX) > 0.02f) {
                // scaleX serves as the x velocity: it gains one constant times the distance to the
                // target, minus another constant times itself, all times the 0.03 step. Inside the
                // 0.02 dead zone the position stops and the velocity decays by 0.8 per tick.
                viewportDirector.scaleX += ((viewportDirector.offsetX - viewportDirector.centerX) * 19.344423f - viewportDirector.scaleX * 8.796459f) * 0.03f;
                viewportDirector.centerX += viewportDirector.scaleX * 0.03f;
            } else {
                viewportDirector.scaleX *= 0.8f;
            }
            if (Math.abs(viewportDirector.offsetY - viewportDirector.centerY) > 0.01f) {
                viewportDirector.scaleY += ((viewportDirector.offsetY - viewportDirector.centerY) * 19.344423f - viewportDirector.scaleY * 8.796459f) * 0.03f;
                viewportDirector.centerY += viewportDirector.scaleY * 0.03f;
            } else {
                viewportDirector.scaleY *= 0.8f;
            }
            // size follows rate the same way, with lastWidth as its velocity and a 0.004 dead
            // zone.
            if (Math.abs(viewportDirector.rate - viewportDirector.size) > 0.004f) {
                viewportDirector.lastWidth += ((viewportDirector.rate - viewportDirector.size) * 19.344423f - 8.796459f * viewportDirector.lastWidth) * 0.03f;
                viewportDirector.size += viewportDirector.lastWidth * 0.03f;
            } else {
                viewportDirector.lastWidth *= 0.8f;
            }
            viewportDirector.centerX = RangesKt.coerceIn(viewportDirector.centerX, viewportDirector.size / 2.0f, 1.0f - viewportDirector.size / 2.0f);
            viewportDirector.centerY = RangesKt.coerceIn(viewportDirector.centerY, viewportDirector.getBoxWidth() / 2.0f, 1.0f - viewportDirector.getBoxWidth() / 2.0f);
            // coerceIn throws when its minimum exceeds its maximum, so getScale() must stay at or
            // above 0.15.
            viewportDirector.size = RangesKt.coerceIn(viewportDirector.size, 0.15f, viewportDirector.getScale());
            // Compares against the values saved at the start of the tick, so a redraw happens only
            // when one of them moved more than 0.0015.
            if (Math.abs(viewportDirector.centerX - startX) > 0.0015f || Math.abs(viewportDirector.centerY - startY) > 0.0015f || Math.abs(viewportDirector.size - startSize) > 0.0015f) {
                if (velreVelActivity.meshActive) {
                    velreVelActivity.updateWarpViews();
                } else {
                    velreVelActivity.applyViewportToLayers();
                }
                View view = velreVelActivity.minimap;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("minimap");
                    throw null;
                }
                view.invalidate();
            }
        }
        // Reposts even while calibrating, so animation resumes as soon as calibrating clears.
        velreVelActivity.mainHandler.postDelayed(this, 30L);
    }
}
