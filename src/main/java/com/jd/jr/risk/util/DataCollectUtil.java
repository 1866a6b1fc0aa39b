/*
 * Gathers one device and app snapshot into a DeviceInfo entity: a single static call creates a
 * DataCollectManager for the given Context, copies each of its values into the entity through
 * setters, and returns it. Nothing is kept between calls, so every call builds a fresh manager and
 * a fresh entity.
 */
package com.jd.jr.risk.util;

import android.content.Context;

import com.jd.jr.risk.entity.DeviceInfo;
import com.jd.jr.risk.manager.DataCollectManager;

public class DataCollectUtil {

    public static DeviceInfo initData(Context context) {
        // A null Context yields null instead of an entity, so callers must check the result before
        // using it.
        if (context == null)
            return null;

        DataCollectManager dataCollectManager = new DataCollectManager(context);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setAppId(dataCollectManager.getAppId());
        deviceInfo.setAppName(dataCollectManager.getAppName());
        deviceInfo.setAppVersion(dataCollectManager.getClientVersion());
        // Device type, platform, upload type and OS version are read straight from manager fields
        // rather than getters, so they take whatever those fields hold when the entity is built.
        deviceInfo.setDeviceType(dataCollectManager.kDeviceModelKey);
        deviceInfo.setFcuuid(dataCollectManager.getFCUUID());
        deviceInfo.setLanguage(dataCollectManager.getLanguage());
        deviceInfo.setLatitude(dataCollectManager.getLatitude());
        deviceInfo.setLocalIp(dataCollectManager.getLocalIPAddress());
        deviceInfo.setLongitude(dataCollectManager.getLongitude());
        deviceInfo.setNetworkType(dataCollectManager.getNetworkType());
        deviceInfo.setPlatform(dataCollectManager.kPlatformKey);
        deviceInfo.setResolution(dataCollectManager.getResolution());
        deviceInfo.setSdkVersion(dataCollectManager.getSDKVersion());
        deviceInfo.setTimeZone(dataCollectManager.getTimeZone());
        deviceInfo.setUploadType(dataCollectManager.kUploadTypeKey);
        deviceInfo.setUuid(dataCollectManager.getRandomUUID());
        deviceInfo.setOsVersion(dataCollectManager.kOperationSystemVersionKey);
        deviceInfo.setMac(dataCollectManager.getMacAddress());
        deviceInfo.setImei(dataCollectManager.getImei());
        deviceInfo.setImsi(dataCollectManager.getImsi());
        deviceInfo.setOs(dataCollectManager.getOs());
        // Touch ID support is always reported as "0", whatever the device offers.
        deviceInfo.setIsSupportTouchID("0");
        deviceInfo.setSpHasCert(dataCollectManager.getSpHasCert());
        return deviceInfo;
    }
}
