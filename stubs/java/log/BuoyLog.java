// Stand-in for the log helper of the Huawei game buoy client (part of the game service SDK, not
// here): writes to android.util.Log.
package log;

import android.util.Log;

public class BuoyLog {
    public static void debug(String tag, String msg) { Log.d(tag, msg); }

    public static void info(String tag, String msg) { Log.i(tag, msg); }

    public static void error(String tag, String msg) { Log.e(tag, msg); }
}
