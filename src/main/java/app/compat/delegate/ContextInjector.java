package app.compat.delegate;

import android.content.Context;

import com.pridevia.app.GeneratedComponentActivity;
import com.pridevia.app.TemplateEditorBaseActivity;
import velrevel.glue.BaseVelreVelActivity;
import contextaware.ContextReadyListener;

/**
 * Kind 0 sets up the appcompat delegate; kinds 1, 2 and any other value cast owner to a specific
 * activity subclass, so a wrong subclass throws ClassCastException.
 */
public final class ContextInjector implements ContextReadyListener {

    public final int kind;
    public final AppCompatBaseActivity owner;

    public ContextInjector(AppCompatBaseActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onContextAvailable(Context context) {
        switch (kind) {

            case 0:
            {
                ActivityDelegate delegate = owner.getDelegate();
                // Order matters: install first, then consume the restored entry under this key
                // with its value dropped, then create.
                delegate.install();
                owner.getSavedStateRegistry().consumeRestoredState("androidx:appcompat");
                delegate.create();
            }
            break;
            case 1:
                ((GeneratedComponentActivity) owner).inject();
                break;
            case 2:
                ((TemplateEditorBaseActivity) owner).inject();
                break;
            default:
                ((BaseVelreVelActivity) owner).inject();
        }
    }
}
