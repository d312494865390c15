package app.util.logging;

import android.util.Log;

/**
 * Static logger over android.util.Log, under one tag for the whole app.
 */
public final class Logger {

    private static String tag = "Logger";

    private Logger() {
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void log(String message) {
        Log.d(tag, message);
    }

    public static void logFormat(String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
