package androidx.activity;

import androidx.activity.result.contract.ActivityResultContract;

public final class g_2 implements Runnable {
    public final i_2 f;
    public final int b;
    public final ActivityResultContract.SynchronousResult e;

    public g_2(i_2 dispatcher, int requestCode, ActivityResultContract.SynchronousResult result) {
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
