/*
 * Repeats an action on the main looper at a fixed half-second interval by means of a runnable that
 * re-posts itself while a flag is set. start posts the first tick right away, and stop clears the
 * flag and removes any pending tick.
 */
package com.mivorio.dev842139.app1074899;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start and stop, for example to
 * make a label blink.
 */
final class Blinker {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag is checked before each run, so a tick that was already queued when stop ran
            // does nothing and does not re-post.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * A second start while running changes nothing.
     */
    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
