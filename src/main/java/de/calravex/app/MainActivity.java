package de.calravex.app;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Startet die Bridge mit den fünf nativen Plugins.
 */
public class MainActivity extends BridgeActivity {

    static final int REQUEST_NOTIFICATIONS = 1001;
    private static final String PREFS = "calravex";
    private static final String KEY_NOTIFICATIONS_ASKED = "notificationPermissionAsked";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AppInfoPlugin.class);
        registerPlugin(FilePickerPlugin.class);
        registerPlugin(SerialPlugin.class);
        registerPlugin(TcpPlugin.class);
        registerPlugin(SshPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Asks for POST_NOTIFICATIONS (Android 13 and later) at most once, and only while it is not
     * granted; the foreground service's notification needs it.
     */
    void requestNotificationPermissionOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_NOTIFICATIONS_ASKED, false)) return;
        prefs.edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).apply();
        runOnUiThread(() -> requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS));
    }
}
