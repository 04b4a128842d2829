/*
 * Writes messages to the Android log under one fixed tag. The plain level methods pass a message
 * straight to the matching Log call. The f-prefixed ones go through fullLog, which splits a long
 * message into pieces and logs each piece at the chosen level through show.
 */
package com.bz.release.data;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "damoyuan";
    private static final boolean isOpenError = true;
    private static final boolean isOpenWarn = true;
    private static final boolean isOpenInfo = true;
    private static final boolean isOpenDebug = true;


    public static void d(String msg) {
			Log.d(TAG, msg);
    }

    public static void i(String msg) {
			Log.i(TAG, msg);
    }

    public static void w(String msg) {
			Log.w(TAG, msg);
    }

    public static void e(String msg) {
			Log.e(TAG, msg);
    }

    public static void fd(String msg) {
			fullLog(TAG, msg, Log.DEBUG);
    }

    public static void fi(String msg) {
			fullLog(TAG, msg, Log.INFO);
    }

    public static void fw(String msg) {
			fullLog(TAG, msg, Log.WARN);
    }

    public static void fe(String msg) {
			fullLog(TAG, msg, Log.ERROR);
    }

    /**
     * Recursive: logs the first 3072 characters, then calls itself on the rest, so a
     * 7000-character message becomes three entries of 3072, 3072 and 856 characters. A null or
     * empty message logs nothing.
     */
    public static void fullLog(String tag, String msg, int logType) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        int numGroup = 3072;
        int length = msg.length();
        if (length <= numGroup) {
            show(tag, msg, logType);
            return;
        }
        String tmp = msg.substring(0, numGroup);
        show(tag, tmp, logType);
        fullLog(tag, msg.substring(numGroup, length), logType);
    }

    /**
     * Maps an android.util.Log priority to the matching call; any other value falls back to debug.
     */
    private static void show(String tag, String msg, int logType) {
        switch (logType) {
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            default:
                Log.d(tag, msg);
                break;
        }
    }

}
