/*
 * Normalises strings that may be null, so callers can store or compare them without a null check.
 */
package com.unionpay.mobile.device.info;

public class StringUtil {

    /**
     * Null becomes "", other values lose surrounding white space.
     */
    public static String clean(String s) {
        return s == null ? "" : s.trim();
    }
}
