package com.pridevia.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pridevia.app.velrevel.VelreVelActivity;

/**
 * Indices 0 and 1 open the same activity and differ only in the "orient" extra. Index 2 opens the
 * phone camera, and anything else opens AI sports.
 */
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
        // The activity itself is the context, so no new-task flag is needed.
        Context context = this.activity;
        switch (i) {
            case 0:
                Intent intent = new Intent();
                intent.putExtra("orient", 1);
                intent.setClass(context, Main5Activity.class);
                context.startActivity(intent);
                return;
            case 1:
                Intent intent2 = new Intent();
                intent2.putExtra("orient", 0);
                intent2.setClass(context, Main5Activity.class);
                context.startActivity(intent2);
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
