/*
 * One click-listener class serving four unrelated screens. The action number fixed at construction
 * decides how owner, argument and widget are cast and which code runs. Actions 0 and 2, and any
 * value other than 0 to 2, forward to static handlers on other classes, while action 1 closes a
 * phone-camera dialog inline.
 */
package com.pridevia.app;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.dialog.ScoreAdjustDialog;
import com.pridevia.app.overlaylayer.editor.ScoreLayerActivity;

public final class ScreenActionListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object argument;
    /**
     * Typed as KeyEvent.Callback so that it can hold either a view or a dialog; if the objects
     * passed do not match the chosen action, the cast throws ClassCastException on click.
     */
    public final KeyEvent.Callback widget;

    public ScreenActionListener(Object owner, Object argument, KeyEvent.Callback widget, int action) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
        this.widget = widget;
    }

    @Override
    public final void onClick(final View view) {
        switch (action) {
            case 0:
                Main5Activity.onExposureSeekClick((Main5Activity) owner, (SeekBar) argument, (TextView) widget, view);
                return;
            case 1: {
                final PhoneCameraActivity phoneCameraActivity = (PhoneCameraActivity) owner;
                final boolean[] array = (boolean[]) argument;
                final Dialog dialog = (Dialog) widget;
                // The flag is set before dismiss(), because dismissal is what runs any dismiss
                // listener that reads this same array.
                array[0] = true;
                final ProcessCameraProvider cameraProvider = phoneCameraActivity.cameraProvider;
                if (cameraProvider != null) {
                    cameraProvider.unbindAll();
                }
                final androidx.lifecycle.LifecycleRegistry registry = phoneCameraActivity.stateHolder.registry;
                final androidx.lifecycle.Lifecycle.State destroyed = androidx.lifecycle.Lifecycle.State.DESTROYED;
                // After the camera is unbound, the holder's lifecycle is moved to DESTROYED;
                // stateHolder must be non-null by now, or this line throws.
                registry.setCurrentState(destroyed);
                dialog.dismiss();
                return;
            }
            case 2:
                ScoreAdjustDialog.onAdjustButtonClick((ScoreAdjustDialog) owner, (Button) argument, (Button) widget, view);
                return;
            default:
                ScoreLayerActivity.onAdjustPopupClick((ScoreConfig) owner, (ScoreLayerActivity) argument, (TextView) widget, view);
                return;
        }
    }
}
