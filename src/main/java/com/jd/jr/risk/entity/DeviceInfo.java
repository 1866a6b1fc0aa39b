/*
 * Holds the device attributes gathered for risk control as strings and turns them into a flat JSON
 * object. Callers fill an instance through the setters and then call getJsonData, which copies
 * each field under a key equal to its field name. The class-wide fcuuid is copied the same way.
 * Because every instance field starts as "", an attribute that was never set is still sent, as an
 * empty string. Only longitude and fcuuid can be read back.
 */
package com.jd.jr.risk.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风险控制设备信息JsonObject
 */

public class DeviceInfo extends JSONObject implements Serializable {

    /**
     * Each attribute is kept as a string whose field name is also its key in getJsonData.
     */
    private String platform;
    private String sdkVersion;
    private String appName;
    private String resolution;
    private String networkType;
    private String localIp;
    private String mac;
    private String uuid;
    private String longitude;
    private String latitude;
    private String timeZone;
    private String language;
    private String osVersion;
    private String appId;
    private String appVersion;
    private String deviceType;
    /**
     * Static, so one value is shared by every instance. A setFcuuid call on any instance changes
     * what all later getJsonData calls emit. The value lasts as long as the class stays loaded.
     */
    private static String fcuuid = "";
    private String uploadType;
    private String imei;
    private String imsi;
    private String os;
    private String spHasCert;
    private String isSupportTouchID;

    /**
     * Setting every instance field to "" makes getJsonData emit all keys, even for attributes that
     * were never set.
     */
    public DeviceInfo() {
        platform = "";
        sdkVersion = "";
        appName = "";
        resolution = "";
        networkType = "";
        localIp = "";
        mac = "";
        uuid = "";
        longitude = "";
        latitude = "";
        timeZone = "";
        language = "";
        osVersion = "";
        appId = "";
        appVersion = "";
        deviceType = "";
        uploadType = "";
        imei = "";
        imsi = "";
        os = "";
        spHasCert = "";
        isSupportTouchID = "";
    }

    /**
     * Builds a new JSONObject on each call instead of filling this object. Keys added to the
     * returned object therefore do not reach this instance, and later setter calls do not change
     * an object already returned.
     */
    public JSONObject getJsonData() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // org.json drops a key whose value is null, so a field set to null through its setter
            // is left out rather than sent as null.
            jsonObject.put("platform", platform);
            jsonObject.put("sdkVersion", sdkVersion);
            jsonObject.put("appName", appName);
            jsonObject.put("resolution", resolution);
            jsonObject.put("networkType", networkType);
            jsonObject.put("localIp", localIp);
            jsonObject.put("mac", mac);
            jsonObject.put("uuid", uuid);
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
            jsonObject.put("timeZone", timeZone);
            jsonObject.put("language", language);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("appId", appId);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("deviceType", deviceType);
            // Read from the static field, so every instance emits the same value here.
            jsonObject.put("fcuuid", fcuuid);
            jsonObject.put("uploadType", uploadType);
            jsonObject.put("imei", imei);
            jsonObject.put("imsi", imsi);
            jsonObject.put("os", os);
            jsonObject.put("spHasCert", spHasCert);
            jsonObject.put("isSupportTouchID", isSupportTouchID);

        } catch (JSONException e) {
            // The object is created before the first put, so on failure the partly filled object
            // is returned, not null.
            e.printStackTrace();
        }

        return jsonObject;
    }


    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The value is stored for the whole class, so this call also affects instances built earlier.
     */
    public void setFcuuid(String fcuuid) {
        DeviceInfo.fcuuid = fcuuid;
    }

    /**
     * Static, so the shared value can be read without an instance; it is "" until some instance
     * sets it.
     */
    public static String getFcuuid() {
        return DeviceInfo.fcuuid;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setSpHasCert(String spHasCert) {
        this.spHasCert = spHasCert;
    }

    public void setIsSupportTouchID(String isSupportTouchID) {
        this.isSupportTouchID = isSupportTouchID;
    }
}
