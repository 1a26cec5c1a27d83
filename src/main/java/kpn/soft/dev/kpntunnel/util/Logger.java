/*
 * Writes every line to logcat and, when a sink is set, also to it as "tag: message".
 */
package kpn.soft.dev.kpntunnel.util;

import android.util.Log;

public class Logger {

    private static LogSink sink;

    public static void setSink(LogSink logSink) {
        sink = logSink;
    }

    public static void log(String tag, String message) {
        // String.valueOf lets a null message reach logcat as "null".
        Log.i(tag, String.valueOf(message));
        if (sink != null) sink.appendLog(tag + ": " + message);
    }
}
