/*
 * Wraps each android.util.Log level (verbose, error, warning, info, debug), with and without a
 * Throwable, behind one static DEBUG switch so that logging can be silenced in one place. Each
 * method returns 0 when the switch is off, and otherwise returns whatever the matching Log call
 * returns.
 */
package kr.co.mf.simbadda.util;

import android.util.Log;

public final class DLog {
    /**
     * Private and not final, yet nothing in this class changes it, so every call currently reaches
     * Log.
     */
    private static boolean DEBUG = true;

    public static int v(String tag, String msg) {
        // Returning 0 keeps the int signature of Log's methods, so callers get 0 for any silenced
        // call.
        if (!DEBUG)
            return 0;
        return Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (!DEBUG)
            return 0;
        return Log.v(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        if (!DEBUG)
            return 0;
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (!DEBUG)
            return 0;
        return Log.e(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        if (!DEBUG)
            return 0;
        return Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (!DEBUG)
            return 0;
        return Log.w(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        if (!DEBUG)
            return 0;
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (!DEBUG)
            return 0;
        return Log.i(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        if (!DEBUG)
            return 0;
        return Log.d(tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (!DEBUG)
            return 0;
        return Log.d(tag, msg, tr);
    }

}
