/*
 * Info, warning and error wrappers over android.util.Log; filter logcat on the DDLog tag to see
 * all of them together.
 */
package com.example.baselib.utils;

import android.util.Log;

/**
 * 日志工具, all under one tag.
 */
public class DDLog {
    private static final String TAG = "DDLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
