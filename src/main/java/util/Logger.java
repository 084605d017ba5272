package util;

import android.util.Log;

/**
 * Logs formatted messages under one tag.
 */
public class Logger {
    private static final String TAG = "Logger";

    public void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
