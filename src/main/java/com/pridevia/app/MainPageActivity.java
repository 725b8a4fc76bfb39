/*
 * Home screen that attaches the same click-listener class to four buttons, each with its own index
 * from 0 to 3, and then asks for camera and microphone permission if either one is missing.
 */
package com.pridevia.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import live.yidaobo.app.R;

public class MainPageActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(Color.parseColor("#00bc70"));

        // The second argument selects which action the shared listener runs for this button.
        findViewById(R.id.btnVertical).setOnClickListener(new MainPageClickListener(this, 0));
        findViewById(R.id.btnHorizon).setOnClickListener(new MainPageClickListener(this, 1));
        findViewById(R.id.btnPhoneCamera).setOnClickListener(new MainPageClickListener(this, 2));
        findViewById(R.id.btnVelreVel).setOnClickListener(new MainPageClickListener(this, 3));

        int permCamera = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permRecord = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        // Both permissions are requested together, with request code 1, whenever at least one is
        // not granted; this class does not handle the result.
        if (permCamera != PackageManager.PERMISSION_GRANTED || permRecord != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }
}
