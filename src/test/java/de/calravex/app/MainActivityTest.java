/*
 * Checks MainActivity through the bridge. AppInfo.get returns version, platform, packaging and SDK
 * details, and an unknown method rejects with UNIMPLEMENTED. The notification permission is
 * requested at most once, and not at all when it is already granted.
 */
package de.calravex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appInfoGetThroughTheBridge() {
        AppHarness app = new AppHarness();
        JSObject info = app.resolve("AppInfo", "get", "{}");
        assertEquals("1.0.0", info.optString("version"));
        assertEquals("android", info.optString("platform"));
        assertEquals(true, info.optBoolean("packaged"));
        assertEquals(35, info.optInt("sdk"));
        assertEquals("", info.optString("installer"));
        // A method the plugin does not have is answered with the UNIMPLEMENTED code instead of
        // throwing.
        assertEquals("UNIMPLEMENTED", app.reject("AppInfo", "nope", "{}").optString("code"));
    }

    @Test
    public void notificationPermissionIsAskedOnce() {
        MainActivity activity = new AppHarness().activity();
        ShadowActivity shadow = shadowOf(activity);
        activity.requestNotificationPermissionOnce();
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, first.requestedPermissions[0]);
        activity.requestNotificationPermissionOnce();
        // The same request object shows that the second call made no new request.
        assertSame(first, shadow.getLastRequestedPermission());
    }

    @Test
    public void grantedNotificationPermissionIsNotAsked() {
        MainActivity activity = new AppHarness().activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.requestNotificationPermissionOnce();
        // The permission is already granted, so no request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
