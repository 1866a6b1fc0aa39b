/*
 * Reads and writes typed values in one private preference file, opened from the given Context on
 * every call; each put commits synchronously before it returns.
 */
package com.jd.jr.risk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's one key/value store: String, int and long values in a private preference file.
 */
public class _bx_SharedPreference_Util {

    /**
     * Every caller shares this one file, so all keys live in a single namespace.
     */
    private static final String SP_NAME = "_bx_risk_sp";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringFromSharedPreference(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putStringValueByKey(Context context, String key, String value) {
        // commit writes on the calling thread, and the boolean it returns is not passed back to
        // the caller.
        sp(context).edit().putString(key, value).commit();
    }

    /**
     * A key stored with a different type makes getInt throw ClassCastException instead of
     * returning defValue.
     */
    public static int getIntValueByKey(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void putIntValueByKey(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).commit();
    }

    public static long getLongFromSharedPreference(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLongValueByKey(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).commit();
    }
}
