package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's one logger: every line goes to logcat under the caller's tag. Verbose and debug lines
 * are kept only while the app is debuggable, or until init has been called.
 */
public class Log2 {

    /**
     * Starts true, so debug and verbose lines written before init are kept.
     */
    private static boolean debuggable = true;

    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Writes at info level, the same as info.
     */
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    /**
     * Short name for debug, so it is also dropped once init finds the app not debuggable.
     */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        if (debuggable) {
            Log.d(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if (debuggable) {
            Log.v(tag, message);
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
