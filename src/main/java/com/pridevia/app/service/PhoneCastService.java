/*
 * Foreground service that posts an ongoing low-importance notification when started and removes it
 * when destroyed; it offers no binding.
 */
package com.pridevia.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service held while the phone casts, as MediaProjection and background camera use
 * require. PhoneCameraActivity starts and stops it by Intent.
 */
public final class PhoneCastService extends Service {
    private static final String CHANNEL_ID = "phone_cast";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the notification needs a channel, created here on each start; earlier
            // versions use the channel-less builder.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "手机投屏", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setContentTitle("手机投屏")
                .setContentText("正在投屏")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build();
        // Called on each start request with the same id, so the notification is replaced, not
        // added.
        startForeground(NOTIFICATION_ID, notification);
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
