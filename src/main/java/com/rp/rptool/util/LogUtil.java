package com.rp.rptool.util;

import android.util.Log;

public class LogUtil {
    /**
     * level 0 is verbose and each step up is one android.util.Log priority higher, so 3 is a
     * warning.
     */
    public static void log(int level, String tag, String msg) {
        Log.println(Log.VERBOSE + level, tag, msg);
    }
}
