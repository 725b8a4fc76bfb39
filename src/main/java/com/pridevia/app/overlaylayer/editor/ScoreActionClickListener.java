/*
 * Serves two unrelated click roles through one stored set of loosely typed fields. Selectors 0 to
 * 11 forward a title list, an IntRef, a TextView, a ScoreConfig and the score activity to static
 * title-cycling handlers on ScoreLayerActivity. Any other selector handles the confirm button of a
 * source-and-quality dialog. That branch writes the chosen lens mode and quality into
 * PhoneCameraActivity, dismisses the choice dialog and opens a QR scanner dialog. A single
 * scanState flag array is shared by the camera start, cancel and dismiss listeners.
 */
package com.pridevia.app.overlaylayer.editor;

import android.app.Dialog;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.pridevia.app.CameraStartListener;
import com.pridevia.app.LifecycleHolder;
import com.pridevia.app.PhoneCameraActivity;
import com.pridevia.app.PhoneCameraDismissListener;
import com.pridevia.app.ScreenActionListener;
import com.pridevia.app.overlaylayer.config.ScoreConfig;

import java.io.Serializable;
import java.util.ArrayList;

import live.yidaobo.app.R;
import kotlin.jvm.internal.Ref.IntRef;

public final class ScoreActionClickListener implements View.OnClickListener {

    /**
     * This untyped overload lets the camera branch reuse the fields: list holds the camera
     * activity, range and textView hold radio groups, config holds a boolean array, and activity
     * holds the dialog. A boolean array fits the Serializable field because Java arrays are
     * serializable.
     */
    public ScoreActionClickListener(Object list, Object range, View textView, Serializable config, Object activity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.list = list;
        this.range = range;
        this.textView = textView;
        this.config = config;
        this.activity = activity;
    }

    /**
     * This typed overload is for the title handlers. It ensures that the casts in cases 0 to 11
     * succeed.
     */
    public ScoreActionClickListener(IntRef range, ArrayList list, TextView textView, ScoreConfig config, ScoreLayerActivity activity, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.range = range;
        this.list = list;
        this.textView = textView;
        this.config = config;
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Cases 0 to 11 all cast the fields the same way. A listener built with the untyped
        // constructor and a selector below 12 fails with ClassCastException on click.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.cycleBbTitleForward((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.onTitleListSelect((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 2: {
                ScoreLayerActivity.cycleBdTitle((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 3: {
                ScoreLayerActivity.onBadmintonTitleClick((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 4: {
                ScoreLayerActivity.onBiTitleSelected((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 5: {
                ScoreLayerActivity.onBilliardTitleClick((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 6: {
                ScoreLayerActivity.onBasketballTitleSelect((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 7: {
                ScoreLayerActivity.onBaseballTitleClick((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 8: {
                ScoreLayerActivity.onBasketballTitleClick((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 9: {
                ScoreLayerActivity.cycleBbTitleBackward((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 10: {
                ScoreLayerActivity.cycleComTitle((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            case 11: {
                ScoreLayerActivity.onTitleSelect((ArrayList)this.list, (IntRef)this.range, (TextView)this.textView, (ScoreConfig)this.config, (ScoreLayerActivity)this.activity, v);
                return;
            }
            // Reached by selector 12 or any higher or negative value. The fields are reinterpreted
            // here, so the names list, range, textView and config do not describe their contents
            // in this branch.
            default: {
                PhoneCameraActivity cameraActivity = (PhoneCameraActivity)this.list;
                RadioGroup sourceGroup = (RadioGroup)this.range;
                RadioGroup qualityGroup = (RadioGroup)this.textView;
                boolean[] choiceMade = (boolean[])this.config;
                Dialog sourceDialog = (Dialog)this.activity;
                // getCheckedRadioButtonId returns -1 when nothing is checked, and the comparisons
                // below send that case to the fallbacks.
                int sourceId = sourceGroup.getCheckedRadioButtonId();
                int qualityId = qualityGroup.getCheckedRadioButtonId();
                // Any id other than radioCamera, including -1, gives "SCREEN".
                cameraActivity.lensMode = sourceId == R.id.radioCamera ? "CAMERA" : "SCREEN";
                // 480 maps to 0 and 1080 maps to 2. Every other id, including none checked, maps
                // to 1.
                cameraActivity.qualityIndex = qualityId == R.id.radioQuality480 ? 0
                        : qualityId == R.id.radioQuality1080 ? 2 : 1;
                // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, which locks the camera activity
                // to portrait before scanning.
                cameraActivity.setRequestedOrientation(1);
                // Sets the flag in the array shared with the caller before dismissing, so the
                // caller sees a choice was made once the dialog closes.
                choiceMade[0] = true;
                // The source dialog is closed before the scanner dialog is built, so only one
                // dialog is up at a time.
                sourceDialog.dismiss();

                // Open the QR scanner dialog
                Dialog scannerDialog = new Dialog(cameraActivity);
                scannerDialog.setContentView(R.layout.dialog_qr_scanner);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, making the scanner full width and
                // as tall as its content.
                scannerDialog.getWindow().setLayout(-1, -2);
                TextureView previewView = (TextureView) scannerDialog.findViewById(R.id.scannerPreviewView);
                TextView statusView = (TextView) scannerDialog.findViewById(R.id.tvScannerStatus);
                Button cancelButton = (Button) scannerDialog.findViewById(R.id.btnScannerCancel);
                // This one-element array is the shared mutable flag. The surface listener, the
                // cancel button and the dismiss listener all receive the same instance.
                boolean[] scanState = {false};
                // A fresh holder replaces any earlier one on the activity, so each scanner dialog
                // starts from a new lifecycle registry.
                cameraActivity.stateHolder = new LifecycleHolder();
                // The camera is started from the TextureView's surface callback, which needs a
                // surface that exists only after the dialog is shown.
                previewView.setSurfaceTextureListener(new CameraStartListener(cameraActivity, previewView, statusView, scanState, scannerDialog));
                // Move the scanner lifecycle to STARTED
                LifecycleRegistry registry = cameraActivity.stateHolder.registry;
                Lifecycle.State state = Lifecycle.State.STARTED;
                registry.setCurrentState(state);
                // The cancel button and the dismiss listener both use variant 1 of their listener
                // classes and share scanState with the camera start listener.
                cancelButton.setOnClickListener(new ScreenActionListener(cameraActivity, scanState, scannerDialog, 1));
                scannerDialog.setOnDismissListener(new PhoneCameraDismissListener(cameraActivity, scanState, 1));
                scannerDialog.show();
            }
        }
    }

    /**
     * The types are deliberately broad (Object, Serializable, View) so that both the title
     * arguments and the camera dialog arguments fit.
     */
    public final Object activity;
    public final Serializable config;
    public final Object list;
    public final Object range;
    public final int subClassSelector;
    public final View textView;
}
