/*
 * Click handler for the main page buttons, where the index selects the destination. Index 0 opens
 * Main5Activity with an "orient" extra of 1, index 1 opens it with 0, index 2 opens
 * PhoneCameraActivity, and any other index opens VelreVelActivity.
 */
package com.pridevia.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pridevia.app.velrevel.VelreVelActivity;

public final class MainPageClickListener implements View.OnClickListener {
    public final int index;
    public final MainPageActivity activity;

    public MainPageClickListener(MainPageActivity mainPageActivity, int index) {
        this.index = index;
        this.activity = mainPageActivity;
    }

    @Override
    public void onClick(View view) {
        int i = this.index;
        Context context = this.activity;
        // The activity itself serves as the Context, so these launches start from an activity and
        // need no new-task flag.
        switch (i) {
            case 0:
                // The first two cases build the same explicit intent and differ only in the int
                // value of the orient extra.
                Intent portraitIntent = new Intent();
                portraitIntent.putExtra("orient", 1);
                portraitIntent.setClass(context, Main5Activity.class);
                context.startActivity(portraitIntent);
                return;
            case 1:
                Intent landscapeIntent = new Intent();
                landscapeIntent.putExtra("orient", 0);
                landscapeIntent.setClass(context, Main5Activity.class);
                context.startActivity(landscapeIntent);
                return;
            case 2:
                context.startActivity(new Intent(context, PhoneCameraActivity.class));
                return;
            default:
                context.startActivity(new Intent(context, VelreVelActivity.class));
                return;
        }
    }
}
