/*
 * Splash screen that shows its layout with a translucent navigation bar, then posts a task to the
 * content view so that it runs later on the main thread rather than inside onCreate.
 */
package com.pridevia.app;

import android.os.Bundle;
import android.view.WindowManager;

import live.yidaobo.app.R;

public class WelcomeActivity extends androidx.appcompat.app.AppCompatActivity {
    public static int FLAGS;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_welcome);

        findViewById(android.R.id.content).post(new androidx.activity.SharedDispatchTask(22, this));
    }
}
