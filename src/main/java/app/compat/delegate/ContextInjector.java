/*
 * Runs one setup action when the owner's context becomes available, chosen by kind. Kind 0 sets up
 * the AppCompat delegate from saved state. Kinds 1, 2 and every other value cast the owner to a
 * specific activity type and call its inject method, so an owner of the wrong type throws
 * ClassCastException.
 */
package app.compat.delegate;

import android.content.Context;

import com.pridevia.app.GeneratedComponentActivity;
import com.pridevia.app.TemplateEditorBaseActivity;
import velrevel.glue.BaseVelreVelActivity;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public final class ContextInjector implements OnContextAvailableListener {

    public final int kind;
    public final AppCompatActivity owner;

    public ContextInjector(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onContextAvailable(Context context) {
        switch (kind) {

            case 0:
            {
                AppCompatDelegate delegate = owner.getDelegate();
                // Order matters: install first, then consume the restored entry under this key
                // and create with it.
                delegate.installViewFactory();
                // consumeRestoredStateForKey removes the entry as it returns it and gives null on
                // a fresh start, so the delegate is created from that saved bundle at most once.
                delegate.onCreate(owner.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat"));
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
