/*
 * Wraps a Context to answer the device and app fields that uploads need: package name and model
 * come from the platform, the OS name is fixed, and version, device id, OS version and location
 * come from the other DeviceInfo class of the same name. composeJson turns alternating key and
 * value strings into JSON entries.
 */
package com.selroza.datacollector;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and app facts sent with the collector's uploads, read through the unionpay
 * DeviceInfo getters.
 */
public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    /** Puts each key and the value after it into json; a null value leaves its key out. */
    public static void composeJson(JSONObject json, String... keyValues) {
        // Pairs are read two at a time, and i + 1 < length drops a trailing key that has no value,
        // so ("a", "1", "b") puts only a.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            try {
                // JSONObject.put with a null value removes the key, which is how a null value
                // leaves its key out.
                json.put(keyValues[i], keyValues[i + 1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAppPackageName() {
        return mContext.getPackageName();
    }

    public String getAppVersionName() {
        // Written fully qualified because that class has the same simple name as this one.
        return com.unionpay.mobile.device.info.DeviceInfo.getVersionName(mContext);
    }

    public String getDeviceID() {
        return com.unionpay.mobile.device.info.DeviceInfo.getDeviceId(mContext);
    }

    public String getDeviceType() {
        return Build.MODEL;
    }

    public String getOS() {
        return "android";
    }

    public String getOSVersion() {
        return com.unionpay.mobile.device.info.DeviceInfo.getOsVersion();
    }

    public String getDeviceLocation() {
        return com.unionpay.mobile.device.info.DeviceInfo.getLocationString(mContext);
    }
}
