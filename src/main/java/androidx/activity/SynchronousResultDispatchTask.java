package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract;

public final class SynchronousResultDispatchTask implements Runnable {
    public final ActivityResultRegistry registry;
    public final int requestCode;
    public final ActivityResultContract.SynchronousResult result;

    public SynchronousResultDispatchTask(ActivityResultRegistry registry, int requestCode, ActivityResultContract.SynchronousResult result) {
        this.registry = registry;
        this.requestCode = requestCode;
        this.result = result;
    }

    /**
     * The result value is read when this runs, not when it is built, and is delivered under
     * the stored request code.
     */
    @Override
    public final void run() {
        Object value = this.result.getValue();
        this.registry.dispatchResult(this.requestCode, value);
    }
}
