package velrevel.glue;

import functions.NoArgFunction;

import lambdas.LambdaBase;

/**
 * Kind 0 yields the owner's default ViewModel factory and any other kind yields its
 * ViewModelStore. The value is read from the owner on every invoke.
 */
public final class ActivityStoreProvider extends LambdaBase implements NoArgFunction {
    public final int kind;
    public final androidx.activity.p_2 owner;

    public ActivityStoreProvider(androidx.activity.p_2 activity, int kind) {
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
