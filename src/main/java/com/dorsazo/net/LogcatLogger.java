/*
 * Default logger that writes each message whole into the shared netcore log file, then to logcat
 * at verbose level.
 */
package com.dorsazo.net;

import android.util.Log;

import kotlin.text.StringsKt;

public final class LogcatLogger implements LoggingInterceptor.Logger {

    final LoggingInterceptor.Logger.LoggerCompanion companion;

    LogcatLogger(LoggingInterceptor.Logger.LoggerCompanion companion) {
        this.companion = companion;
    }

    @Override
    public void log(String message) {
        LoggingInterceptor.Logger.LoggerCompanion.getLogCache(companion).verbose("netcore", null, message);
        // Splitting on newlines makes every line of a multi-line message, such as a body, its own
        // logcat entry.
        for (String line : StringsKt.split(message, new char[]{'\n'}, false, 0)) {
            Log.v("netcore", line);
        }
    }
}
