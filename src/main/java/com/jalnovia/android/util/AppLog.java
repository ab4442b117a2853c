/*
 * Sends log lines to Android's Log only when the shared static level is at or above each method's
 * cutoff: error 1, warn 2, info 3, debug 4. The message goes through String.format only when
 * arguments are passed, so a lone message containing '%' is logged as written.
 */
package com.jalnovia.android.util;

import android.util.Log;

public class AppLog {
    /**
     * Starts at 0, so nothing is logged until setLevel raises it; e.g. setLevel(3) enables error,
     * warn and info but not debug.
     */
    public static int level = 0;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        AppLog.level = level;
    }

    public static void info(String tag, String msg, Object... args) {
        if (getLevel() >= 3) {
            Log.i(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void debug(String tag, String msg, Object... args) {
        if (getLevel() >= 4) {
            Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void error(String tag, String msg, Object... args) {
        if (getLevel() >= 1) {
            Log.e(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void error(String tag, Throwable e, String msg, Object... args) {
        if (getLevel() >= 1) {
            Log.e(tag, args.length == 0 ? msg : String.format(msg, args), e);
        }
    }

    public static void warn(String tag, String msg, Object... args) {
        if (getLevel() >= 2) {
            Log.w(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }
}
