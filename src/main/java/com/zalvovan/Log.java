/*
 * Thin wrappers over android.util.Log that pass String.valueOf(msg), so a null message is logged
 * as the text null.
 */
package com.zalvovan;

/**
 * The SDK's log, written to android.util.Log. APICalled logs each public API call with its
 * parameters.
 */
public class Log {
    private static final String API_TAG = "ZalvovanAPI";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * Writes under ZalvovanAPI; e.g. api "void Profile.setTag()" with params "tag: vip,
     * characterID: null" logs void Profile.setTag() (tag: vip, characterID: null).
     */
    public static void APICalled(String api, String params) {
        android.util.Log.i(API_TAG, api + " (" + params + ")");
    }
}
