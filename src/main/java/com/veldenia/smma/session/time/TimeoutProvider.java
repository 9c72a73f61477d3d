/*
 * All timing uses uptimeMillis on a main-looper handler. start posts a single expire runnable,
 * replacing any pending one, and expire clears the deadline and then notifies each listener.
 * startedAt and deadline use -1 to mean not set, which the getters turn into 0.
 */
package com.veldenia.smma.session.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A restartable timer on the main thread that tells its listeners when the time is up. start(ms)
 * on a running timer moves its deadline but keeps the elapsed time; stop() resets both.
 */
public class TimeoutProvider {

    public interface TimeoutListener {
        void onTimeout(TimeoutProvider timeoutProvider);
    }

    private final long timeoutMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners during onTimeout without disturbing
     * the loop.
     */
    private final List<TimeoutListener> listeners = new CopyOnWriteArrayList<>();
    private long startedAt = -1;
    private long deadline = -1;

    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            // Cleared before notifying, so getRemainingTimeMS returns 0 inside onTimeout;
            // startedAt is kept, so the elapsed time keeps growing.
            deadline = -1;
            for (TimeoutListener listener : listeners) {
                listener.onTimeout(TimeoutProvider.this);
            }
        }
    };

    public TimeoutProvider(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void addListener(TimeoutListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TimeoutListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        start(timeoutMs);
    }

    public void start(long ms) {
        long now = SystemClock.uptimeMillis();
        // Only the first start after construction or stop sets startedAt. For example,
        // start(30000) at t=0 followed by start(5000) at t=10000 gives elapsed 10000 and a
        // deadline of 15000.
        if (startedAt < 0) {
            startedAt = now;
        }
        deadline = now + ms;
        // Removing the old callback first leaves exactly one pending expiry, for the newest
        // deadline.
        handler.removeCallbacks(expire);
        handler.postDelayed(expire, ms);
    }

    public void stop() {
        handler.removeCallbacks(expire);
        startedAt = -1;
        deadline = -1;
    }

    public long getRemainingTimeMS() {
        // Clamped at 0 when the deadline has passed but expire has not run yet.
        return deadline < 0 ? 0 : Math.max(0, deadline - SystemClock.uptimeMillis());
    }

    public long getElapsedTimeMS() {
        return startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt;
    }
}
