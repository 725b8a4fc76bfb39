/*
 * Foreground service with a low-importance ongoing notification, started and stopped through the
 * static start and stop helpers. onCreate registers the notification channel on API 26 and above,
 * onStartCommand posts the notification through startForeground on each start request, and
 * onDestroy takes it down. Hilt injects the AndroidPlatformSurface field.
 */
package com.pridevia.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pridevia.app.platform.AndroidPlatformSurface;

import dagger.hilt.android.AndroidEntryPoint;

import javax.inject.Inject;

import live.yidaobo.app.R;

/**
 * Keeps the process in the foreground, with an ongoing notification, while the director is live
 * or recording, so the compositing surface it holds keeps running when the screen is left.
 */
@AndroidEntryPoint
public class LiveForegroundService extends Hilt_LiveForegroundService {
    public static final String CHANNEL_ID = "live_foreground";
    public static final int NOTIFICATION_ID = 1001;

    @Inject
    AndroidPlatformSurface platformSurface;

    public static void start(Context context) {
        // startForegroundService obliges the service to call startForeground soon after, which
        // onStartCommand does.
        ContextCompat.startForegroundService(context, new Intent(context, LiveForegroundService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, LiveForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26; creating one again with an existing id leaves it in
            // place.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.live_service_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_live_service)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.live_service_text))
                .setOngoing(true)
                .build();
        // The same id on each start, so repeated starts replace one notification.
        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
