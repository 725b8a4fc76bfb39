// Stand-in for the action camera vendor SDK's logger.
package com.evsalor.pancam.core.util;

import android.util.Log;

public class VrLogger {
    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
