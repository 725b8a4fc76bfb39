package velrevel.glue;

import com.pridevia.app.velrevel.VelreVelActivity;

/** Kind 7 (the only one used): the engine is ready. */
public final class ActivityTask implements Runnable {
    public final VelreVelActivity activity;
    public final int kind;

    public ActivityTask(VelreVelActivity velreVelActivity, int kind) {
        this.activity = velreVelActivity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.activity.onEngineReady();
    }
}
