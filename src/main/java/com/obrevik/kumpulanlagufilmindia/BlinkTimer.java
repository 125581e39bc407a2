package com.obrevik.kumpulanlagufilmindia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a routine every half second on the main thread until it is stopped, e.g. to blink the
 * current time while playback is paused.
 */
final class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable routine;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            routine.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable routine) {
        this.routine = routine;
    }

    /**
     * Restarts the blinking; a second start does not run the routine twice as often.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
