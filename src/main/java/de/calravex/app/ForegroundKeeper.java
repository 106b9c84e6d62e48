package de.calravex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps SshForegroundService running as long as at least one {@link Lease}
 * is held.
 *
 * The first lease starts the service; when the last lease is returned and the
 * grace period passes without a new lease, the service is stopped. A lease
 * acquired within the grace period cancels the pending stop.
 */
final class ForegroundKeeper {

    private static final String TAG = "CalravexForeground";

    /** Grace period before SshForegroundService stops after the last lease is
     *  returned. */
    static final long SERVICE_STOP_GRACE_MS = 45_000L;

    private static final Object LOCK = new Object();
    /**
     * The delayed stop is posted to the main looper, so it can be cancelled by removeCallbacks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int held = 0;
    private static Context app;

    /**
     * held is checked again under the lock when the stop fires. A lease taken after posting but
     * before running therefore keeps the service.
     */
    private static final Runnable STOP_IF_IDLE = () -> {
        synchronized (LOCK) {
            if (held == 0 && app != null) {
                try {
                    SshForegroundService.stop(app);
                } catch (Exception ignored) { }
            }
        }
    };

    private ForegroundKeeper() { }

    /**
     * Takes a lease and makes sure the service is started; the returned
     * lease must be released once the caller no longer needs the service.
     */
    static Lease acquire(Context c, String label) {
        Lease lease = new Lease(label);
        synchronized (LOCK) {
            // Only the application context is kept, so the static field never holds an Activity.
            app = c.getApplicationContext();
            held++;
            // Cancel any pending stop from a previous release — a new lease
            // arrived within the grace period so keep the service running.
            MAIN.removeCallbacks(STOP_IF_IDLE);
            try {
                // start runs on every acquire, not only the first. Its failure is ignored, and the
                // lease is still returned and counted.
                SshForegroundService.start(app);
            } catch (Exception ignored) { }
            Log.d(TAG, "acquire " + label + " -> " + held);
            return lease;
        }
    }

    private static void releaseOne(String label) {
        synchronized (LOCK) {
            // held never drops below zero.
            if (held > 0) held--;
            Log.d(TAG, "release " + label + " -> " + held);
            if (held == 0) {
                // Defer the stop so a quick close+open doesn't cause a
                // foreground-service restart in between.
                MAIN.removeCallbacks(STOP_IF_IDLE);
                MAIN.postDelayed(STOP_IF_IDLE, SERVICE_STOP_GRACE_MS);
            }
        }
    }

    static int held() {
        synchronized (LOCK) {
            return held;
        }
    }

    static final class Lease {
        private final AtomicBoolean released = new AtomicBoolean(false);
        private final String label;
        private Lease(String label) {
            this.label = label;
        }

        void release() {
            // compareAndSet makes release idempotent. Releasing the same lease twice cannot take a
            // count that belongs to another lease.
            if (released.compareAndSet(false, true)) {
                releaseOne(label);
            }
        }
    }
}
