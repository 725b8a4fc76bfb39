package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

public final class SynchronousResultDispatchTask implements Runnable {
    public final ActivityResultRegistry f;
    public final int b;
    public final ActivityResultContract.SynchronousResult e;

    public SynchronousResultDispatchTask(ActivityResultRegistry dispatcher, int requestCode, ActivityResultContract.SynchronousResult result) {
        this.f = dispatcher;
        this.b = requestCode;
        this.e = result;
    }

    /**
     * The result value is read when this runs, not when it is built, and is delivered under
     * request code b.
     */
    @Override
    public final void run() {
        Object value = this.e.getValue();
        this.f.dispatchResult(this.b, value);
    }
}
