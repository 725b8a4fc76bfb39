/*
 * Supplies one of two objects from the held activity on demand: its view-model provider factory
 * when kind is 0, or its view-model store for any other kind.
 */
package velrevel.glue;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ActivityStoreProvider extends Lambda implements Function0 {
    public final int kind;
    public final ComponentActivity owner;

    public ActivityStoreProvider(ComponentActivity activity, int kind) {
        // super(0) declares a lambda that takes no arguments.
        super(0);
        this.kind = kind;
        this.owner = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return this.owner.getViewModelStore();
            }
            case 0: {
                return this.owner.getDefaultViewModelProviderFactory();
            }
        }
    }
}
