/*
 * Keeps connections alive while the app is in the background by running a foreground service.
 * start() asks the system to launch it as a foreground service. Each onStartCommand creates the
 * notification channel and promotes the service with an ongoing notification, and stop() ends it.
 */
package de.calravex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Vordergrunddienst, der offene Verbindungen (SSH, TCP, seriell) im Hintergrund am Leben hält.
 * {@link ForegroundKeeper} startet und stoppt ihn.
 */
public class SshForegroundService extends Service {

    static final String CHANNEL_ID = "connections";
    /**
     * Every start posts under this one id, so a repeated start replaces the notification instead
     * of adding a second one.
     */
    static final int NOTIFICATION_ID = 1;

    /**
     * startForegroundService obliges the service to call startForeground shortly after starting,
     * and onStartCommand does so on every start.
     */
    static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, SshForegroundService.class));
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, SshForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android O on. Creating one again with an existing
        // id does not change the first one's settings, so repeating this on each start has no
        // further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.connection_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_connection)
                .setContentTitle(getString(R.string.connection_title))
                .setContentText(getString(R.string.connection_text))
                .setOngoing(true)
                .build();
        // ServiceCompat passes the connected-device type only on releases that know foreground
        // service types.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // Not sticky: after the system kills the process, the service is not restarted until
        // start() is called again.
        return START_NOT_STICKY;
    }

    /**
     * Returning null makes the service unbindable, so only the start and stop intents drive it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
