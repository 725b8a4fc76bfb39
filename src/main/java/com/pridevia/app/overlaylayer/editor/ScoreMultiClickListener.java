/*
 * Serves two logo-pick buttons on the score layer and the title-cycle button of ScoreAdjustDialog
 * with a single class. The fields are typed broadly so each role can store different objects. Each
 * branch casts them back to the types its handler expects.
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pridevia.app.overlaylayer.bean.LayerTextElement;
import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.dialog.ScoreAdjustDialog;

import java.io.Serializable;
import java.util.ArrayList;

public final class ScoreMultiClickListener implements View.OnClickListener {

    /**
     * KeyEvent.Callback is implemented by View, Dialog and Activity. That lets dialog hold either
     * an ImageView or a ScoreAdjustDialog, and button hold either a ScoreLayerActivity or a
     * Button.
     */
    public ScoreMultiClickListener(Serializable config, Object element, KeyEvent.Callback dialog, KeyEvent.Callback button, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.config = config;
        this.element = element;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public void onClick(final View v) {
        // For selectors 0 and 1, config must be a ScoreConfig, element and dialog must be
        // ImageViews, and button must be the ScoreLayerActivity.
        switch (this.subClassSelector) {
            case 0: {
                ScoreLayerActivity.onLogoPickFirst((ScoreConfig)this.config, (ImageView)this.element, (ImageView)this.dialog, (ScoreLayerActivity)this.button, v);
                return;
            }
            case 1: {
                ScoreLayerActivity.onLogoPickSecond((ScoreConfig)this.config, (ImageView)this.element, (ImageView)this.dialog, (ScoreLayerActivity)this.button, v);
                return;
            }
            // Any other selector expects config to be an ArrayList of titles (ArrayList is
            // Serializable), element to be a LayerTextElement, and dialog and button to be the
            // ScoreAdjustDialog and a Button. Wrong types fail at click time.
            default: {
                ScoreAdjustDialog.cycleTitle((ArrayList)this.config, (LayerTextElement)this.element, (ScoreAdjustDialog)this.dialog, (Button)this.button, v);
            }
        }
    }

    public final KeyEvent.Callback button;
    public final Serializable config;
    public final KeyEvent.Callback dialog;
    public final Object element;
    public final int subClassSelector;
}
