/*
 * Singleton countdown posted on a main-looper Handler. Each restart cancels the pending timeout
 * and schedules a new one TIMEOUT_MS (30 s) ahead, and stop cancels it. The timeout runs every
 * registered listener on the main thread.
 */
package com.dorsazo.browse.util;

import android.os.Handler;
import android.os.Looper;

import ashy.earl.common.packages.ObjectList;

/**
 * Process-wide inactivity timer on the main thread. restart() starts the wait again; when it runs
 * out without a restart or stop, every listener gets onTimeout().
 */
public class PlaybackController {
    static final long TIMEOUT_MS = 30 * 1000L;

    private static PlaybackController instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ObjectList<Listener> listeners = new ObjectList<>();
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            for (Listener listener : listeners) {
                listener.onTimeout();
            }
        }
    };

    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void restart() {
        // Removing first keeps at most one timeout pending. If restart is called every second,
        // listeners fire only 30 s after the calls stop.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TIMEOUT_MS);
    }

    public void stop() {
        handler.removeCallbacks(timeoutTask);
    }

    public interface Listener {
        void onTimeout();
    }
}
