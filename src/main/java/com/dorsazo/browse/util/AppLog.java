/*
 * Static logging entry point: it formats a message and passes it to the installed LogTree, which
 * forwards it to a DebugTree that writes logcat. install may set or replace the tree at any time.
 */
package com.dorsazo.browse.util;

import android.util.Log;

/**
 * App-wide log front end. Nothing is logged until a tree is installed.
 */
public final class AppLog {
    private static volatile LogTree tree;

    private AppLog() {
    }

    public static void install(LogTree logTree) {
        tree = logTree;
    }

    /**
     * The message is formatted only when arguments are given, so a '%' in a plain message is kept.
     */
    public static void log(String tag, String format, Object... args) {
        // Reading the volatile field once means a concurrent install cannot change the tree
        // between the null check and the call.
        LogTree t = tree;
        if (t == null) {
            return;
        }
        t.log(tag, args == null || args.length == 0 ? format : String.format(format, args));
    }

    /**
     * The installed tree; it hands each message to the tree it wraps.
     */
    public static class LogTree {
        private final DebugTree delegate;

        public LogTree(DebugTree delegate) {
            this.delegate = delegate;
        }

        void log(String tag, String message) {
            delegate.log(tag, message);
        }
    }

    /**
     * Writes each message to logcat at DEBUG.
     */
    public static class DebugTree {
        void log(String tag, String message) {
            Log.d(tag, message);
        }
    }
}
