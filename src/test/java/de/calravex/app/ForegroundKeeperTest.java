/*
 * Checks ForegroundKeeper's lease counting against the service starts and stops that Robolectric
 * records. Acquiring a lease starts SshForegroundService, and releasing the last lease stops it
 * only after a grace period. A new lease within that period keeps the service running, and
 * releasing one lease twice lowers the count only once.
 */
package de.calravex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForegroundKeeperTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication system = shadowOf(context);

    private void pass(long seconds) {
        // Advances the paused main looper's clock by that many seconds and runs any delayed tasks
        // that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void leaseStartsTheServiceInTheForeground() {
        ForegroundKeeper.Lease lease = ForegroundKeeper.acquire(context, "test");
        // Robolectric only records the start intent, so the service is built and started from that
        // intent by hand to get at its notification.
        Intent started = system.getNextStartedService();
        assertEquals(SshForegroundService.class.getName(), started.getComponent().getClassName());
        SshForegroundService service = Robolectric.buildService(SshForegroundService.class, started)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The title comes from the connection_title string resource, so changing that text breaks
        // this check.
        assertEquals("Calravex ist verbunden", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(SshForegroundService.CHANNEL_ID, n.getChannelId());
        lease.release();
    }

    @Test
    public void lastReleaseStopsOnlyAfterTheGrace() {
        ForegroundKeeper.acquire(context, "test").release();
        // Nothing is stopped 44 s after the release, but by 46 s the stop has happened, so the
        // grace ends between those two times.
        pass(44);
        assertNull(system.getNextStoppedService());
        pass(2);
        assertNotNull(system.getNextStoppedService());
    }

    @Test
    public void leaseWithinTheGraceKeepsTheService() {
        ForegroundKeeper.acquire(context, "test").release();
        pass(30);
        // This lease is acquired 30 s into the grace, and then 60 s more pass, which goes beyond
        // the point where the first release's stop would fire. No stop means the new lease
        // cancelled it.
        ForegroundKeeper.Lease again = ForegroundKeeper.acquire(context, "again");
        pass(60);
        assertNull(system.getNextStoppedService());
        again.release();
    }

    @Test
    public void releasingOneLeaseTwiceCountsOnce() {
        ForegroundKeeper.Lease a = ForegroundKeeper.acquire(context, "a");
        ForegroundKeeper.Lease b = ForegroundKeeper.acquire(context, "b");
        a.release();
        // The second release of the same lease must not lower the count again, or b's hold would
        // be lost.
        a.release();
        assertEquals(1, ForegroundKeeper.held());
        b.release();
        assertEquals(0, ForegroundKeeper.held());
    }
}
