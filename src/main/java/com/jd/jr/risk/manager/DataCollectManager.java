/*
 * Gathers app, display, network, location, telephony and hardware attributes for risk control, and
 * builds the JSON strings sent with face-payment requests. The two static getDataJson overloads
 * get a DeviceInfo from DataCollectUtil.initData and wrap its JSON with fixed type and invokeType
 * values. The instance getters each read one attribute through the stored Context. Most of them
 * return "" when the context, a system service or a permission is missing. getMacAddress, getImei
 * and getImsi can instead pass on null. getLongitude and getLatitude share one cached Location,
 * and a SharedPreferences flag records whether a certificate was loaded.
 */
package com.jd.jr.risk.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jd.jr.risk.entity.DeviceInfo;
import com.jd.jr.risk.util.DataCollectUtil;
import com.selroza.tools.StringTools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息收集类
 */

public class DataCollectManager {

    /**
     * Context read by every instance getter; when it is null, most getters return "" at once.
     */
    private Context mAppContext;
    /**
     * Last position found by getLongitude or getLatitude. Once set, both methods reuse it without
     * refreshing, so the pair always describes one fix.
     */
    private Location location;
    //运行平台
    public String kPlatformKey = "android";
    //操作系统
    public String kOperationSystemKey = "android";
    //操作系统版本
    public String kOperationSystemVersionKey = android.os.Build.VERSION.RELEASE;
    //设备
    public String kDeviceModelKey = android.os.Build.MANUFACTURER + "_" + android.os.Build.BRAND + "_" + android.os.Build.MODEL;
    public String kUploadTypeKey = "1";

    /**
     * Keeps the given context as it is. getMacAddress runs once here, so building an instance
     * already queries the Wi-Fi service and the network interfaces.
     */
    public DataCollectManager(Context context) {
        mAppContext = context;
        getMacAddress();
    }

    /**
     * Synchronized on the class, so this overload and the other never run at the same time.
     * Returns "" when faceData is null or when building the JSON fails. Otherwise the result holds
     * empty cert and visa, the device attributes with an empty fingerprints entry, and fixed type
     * and invokeType values.
     */
    public synchronized static String getDataJson(Context context, byte[] faceData) {
        //获取设备信息
        DeviceInfo deviceInfo = DataCollectUtil.initData(context.getApplicationContext());
        if (faceData != null){
            try {
                // The raw bytes are Base64-encoded without line breaks and then passed to
                // StringTools.getMD5. Its result, not the image bytes, is sent as data.
                String faceInfo = Base64.encodeToString(faceData, Base64.NO_WRAP);
                String tmpFaceData = StringTools.getMD5(faceInfo);
                JSONObject jsonData = new JSONObject().put("cert", "")
                        .put("visa", "")
                        .put("data", tmpFaceData)
                        .put("deviceInfo", deviceInfo.getJsonData().put("fingerprints", ""))
                        .put("type", "TDSDK_TYPE_FACE_PAY")
                        .put("invokeType", "1");
                return jsonData.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Builds the same payload as the byte-array overload, but assistFace goes unchanged into both
     * visa and data, with no hashing. A null assistFace leaves both keys out, because org.json
     * drops a key put with null.
     */
    public synchronized static String getDataJson(Context context, String assistFace) {
        DeviceInfo deviceInfo = DataCollectUtil.initData(context.getApplicationContext());
        try {
            JSONObject jsonData = new JSONObject()
                    .put("cert", "")
                    .put("visa", assistFace)
                    .put("data", assistFace)
                    .put("deviceInfo", deviceInfo.getJsonData().put("fingerprints", ""))
                    .put("type", "TDSDK_TYPE_FACE_PAY")
                    .put("invokeType", "1");
            return jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 获取包名
     */
    public String getAppId() {

        String app_id = "";
        if (mAppContext != null) {
            app_id = mAppContext.getPackageName();
        }

        return app_id;
    }

    /**
     * 获取App名字
     */
    public String getAppName() {
        String clientName = "";
        if (mAppContext != null) {
            PackageManager packageManager = mAppContext.getPackageManager();
            if (packageManager != null) {
                try {
                    PackageInfo packageInfo
                            = packageManager.getPackageInfo(mAppContext.getPackageName(),
                            0);
                    if (packageInfo != null) {
                        if (packageInfo.applicationInfo != null) {
                            // loadLabel gives the label shown to users, which can come from a
                            // string resource, rather than the package name. The result is "" if
                            // the package, its info or its application info is missing.
                            clientName = packageInfo.applicationInfo.loadLabel(mAppContext.getPackageManager()).toString();
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return clientName;
    }

    /**
     * 获取App版本
     */
    public String getClientVersion() {
        String clientVersion = "";

        if (mAppContext != null) {
            PackageManager packageManager = mAppContext.getPackageManager();
            if (packageManager == null) {
                return clientVersion;
            }
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(mAppContext.getPackageName(), 0);
                if (packageInfo != null) {
                    // Uses the integer versionCode, not the version name, so a code of 42 gives
                    // "42".
                    clientVersion = String.valueOf(packageInfo.versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return clientVersion;
    }

    /**
     * 获取分辨率
     */
    public String getResolution() {

        String resolution = "";
        if (mAppContext != null) {
            if (mAppContext.getResources() == null) {
                return resolution;
            }
            DisplayMetrics dm = mAppContext.getResources().getDisplayMetrics();
            if (dm != null) {
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                // Width and height in pixels joined by "*", so 1080 and 1920 give "1080*1920".
                // They follow the current display metrics, so the order can change with
                // orientation.
                resolution = screenWidth + "*" + screenHeight;
            }

        }

        return resolution;
    }

    public String getDensityDpi() {
        String densityDpi = "";
        if (mAppContext != null) {
            if (mAppContext.getResources() == null) {
                return densityDpi;
            }
            DisplayMetrics displayMetrics = mAppContext.getResources().getDisplayMetrics();
            if (displayMetrics != null) {
                // Density in dots per inch as a decimal string, for example "480".
                densityDpi = String.valueOf(displayMetrics.densityDpi);
            }
        }

        return densityDpi;
    }

    /**
     * 获取网络类型
     *
     * @return
     */
    public String getNetworkType() {
        String strNetworkType = "";

        if (mAppContext != null
                && ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
            NetworkInfo networkInfo = ((ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Only a connected active network is classified. Wi-Fi gives "wifi", mobile gives a
            // generation label, and any other type or no connection leaves "".
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    strNetworkType = "wifi";
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String _strSubTypeName = networkInfo.getSubtypeName();

                    // TD-SCDMA   networkType is 17
                    int networkType = networkInfo.getSubtype();
                    // Maps the mobile subtype to a generation: NETWORK_TYPE_HSPA gives "3G" and
                    // NETWORK_TYPE_LTE gives "4G".
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            strNetworkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            strNetworkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            strNetworkType = "4G";
                            break;
                        default:
                            // Subtypes not listed above fall back to the subtype name. The names
                            // TD-SCDMA, WCDMA and CDMA2000, in any letter case, count as "3G"; any
                            // other name is returned as it is.
                            if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA")
                                    || _strSubTypeName.equalsIgnoreCase("WCDMA")
                                    || _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
                                strNetworkType = "3G";
                            } else {
                                strNetworkType = _strSubTypeName;
                            }
                            break;
                    }
                }
            }
        }

        return strNetworkType;
    }


    /**
     * 获取设备ip地址
     *
     * @return
     */
    public String getLocalIPAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            System.err.print("error");
        }

        return "";
    }

    /**
     * 获取mac地址
     *
     * @return MAC地址，有分隔符， 如:12-23-34-45-56-67
     */
    public String getMacAddress() {
        // Tries sources in order and stops at the first non-empty result. The order is the Wi-Fi
        // connection info, then interfaces wlan0 to wlan2, then eth0 to eth2, then the first
        // interface of any name. Any exception from the Wi-Fi service counts as no result.
        String macSerial = null;
        if (mAppContext == null) {
            return "";
        }
        try {
            WifiManager wifi = (WifiManager) mAppContext.getSystemService("wifi");
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macSerial = info.getMacAddress();
                } else {
                    macSerial = null;
                }
            } else {
                macSerial = null;
            }
        } catch (Exception e) {
            macSerial = null;
        }
        if (TextUtils.isEmpty(macSerial)) {
            for (int i = 0; i < 3; i++) {
                macSerial = getMACAddress("wlan" + i);
                if (!TextUtils.isEmpty(macSerial)) {
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(macSerial)) {
            for (int i = 0; i < 3; i++) {
                macSerial = getMACAddress("eth" + i);
                if (!TextUtils.isEmpty(macSerial)) {
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(macSerial)) {
            macSerial = getMACAddress(null);
        }

        // Colons become dashes, so "1A:2B:3C:4D:5E:6F" becomes "1A-2B-3C-4D-5E-6F". Null only gets
        // here when every getMACAddress call returned null, which happens only below Gingerbread,
        // and is returned unchanged.
        if (macSerial != null) {
            macSerial = macSerial.replace(":", "-");

        }

        return macSerial;
    }

    /**
     * With a name, only the interface whose name matches it, ignoring case, is used; with null,
     * the first interface listed is used. Either way the first interface reached decides the
     * result: a null hardware address gives "" without trying further interfaces.
     */
    @SuppressLint("NewApi")
    private String getMACAddress(String interfaceName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return null;
        }
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        // Reached when no interface matches the name or when an exception was thrown and ignored.
        return "";
    }

    /**
     * 随机uuid
     *
     * @return
     */
    public String getRandomUUID() {
        String uuid = "";
        // A new random version 4 UUID on each call, so the value differs every time it is read.
        UUID mUUID = UUID.randomUUID();
        if (mUUID != null) {
            uuid = mUUID.toString();
        }
        return uuid;
    }

    /**
     * 指纹
     *
     * @return
     */
    public String getFCUUID() {
        if (mAppContext == null) {
            return "";
        }

        // Prefers the telephony device ID followed by the build serial. It falls back to the
        // Android ID only when both of those are empty. For example, device ID "" and serial "ABC"
        // give "ABC". Errors from getDeviceId, such as a missing permission, are swallowed and
        // leave the ID empty.
        String deviceId = "";
        TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (Exception e) {
            }
        }
        String androidId = Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = android.os.Build.SERIAL;

        // Nulls become "" so the concatenation below never contains the text "null" and the
        // emptiness test treats them as absent.
        if (deviceId == null) {
            deviceId = "";
        }
        if (serial == null) {
            serial = "";
        }
        if (androidId == null) {
            androidId = "";
        }

        String fpuuid = androidId;

        if (!TextUtils.isEmpty(serial) || !TextUtils.isEmpty(deviceId)) {
            fpuuid = deviceId + serial;
        }

        return fpuuid;
    }

    /**
     * Returns the cached position if there is one. Otherwise it needs ACCESS_FINE_LOCATION to be
     * granted and at least one of the GPS, network or passive providers to be enabled. It then
     * caches the last known location of the first provider that has one. The result is "" when a
     * step fails or no provider has a location, and no new location request is made.
     */
    public String getLongitude() {
        String longitude = "";

        if (location != null) {
            // Concatenating with "" prints the double, so 116.4 gives "116.4".
            longitude = "" + location.getLongitude();
        } else if (mAppContext != null) {
            PackageManager pm = mAppContext.getPackageManager();
            if (pm == null) {
                return "";
            }
            boolean permission = pm.checkPermission("android.permission.ACCESS_FINE_LOCATION",
                    mAppContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;

            if (!permission) {
                Log.e("orion", "ACCESS_FINE_LOCATION refuse");
                return "";
            }

            LocationManager locationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return "";
            }
            try {
                // The empty branch means at least one provider is enabled. If none is, or the
                // check throws SecurityException, "" is returned.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                } else {
                    return "";
                }
            } catch (SecurityException e) {
                Log.e("orion", "SecurityException");
                e.printStackTrace();
                return "";
            }

            // Each provider is asked twice, once for the test and once for the value. GPS is
            // preferred over network, and network over passive.
            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (location != null) {
                longitude = "" + location.getLongitude();
            }
        }

        return longitude;
    }

    /**
     * Follows the same steps as getLongitude and shares its cached location, so after either
     * method succeeds both report the same fix.
     */
    public String getLatitude() {
        String latitude = "";

        if (location != null) {
            latitude = "" + location.getLatitude();
        } else if (mAppContext != null) {
            PackageManager pm = mAppContext.getPackageManager();
            if (pm == null) {
                return "";
            }
            boolean permission = pm.checkPermission("android.permission.ACCESS_FINE_LOCATION",
                    mAppContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;

            if (!permission) {
                Log.e("orion", "ACCESS_FINE_LOCATION refuse");
                return "";
            }


            LocationManager locationManager = (LocationManager) mAppContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return "";
            }

            try {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                        || locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                } else {
                    return "";
                }
            } catch (SecurityException e) {
                Log.e("orion", "SecurityException");
                e.printStackTrace();
                return "";
            }

            if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else if (locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER) != null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (location != null) {
                latitude = "" + location.getLatitude();
            }

        }


        return latitude;
    }

    /**
     * 获取当前设备所在时区
     */
    public String getTimeZone() {
        // Returns the JVM default zone ID, such as "Asia/Shanghai", not an offset; the context is
        // not used.
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    /**
     * @Title: getLanguage
     * @Description: 获取当前设备语言
     */
    public String getLanguage() {
        String language = "";
        if (mAppContext == null) {
            return language;
        }
        if (mAppContext.getResources() != null
                && mAppContext.getResources().getConfiguration() != null) {
            // Takes only the language code of the configured locale, for example "zh", without the
            // region.
            Locale locale = mAppContext.getResources().getConfiguration().locale;
            if (locale != null) {
                language = locale.getLanguage();
            }
        }
        return language;
    }

    /**
     * 获取App SDK版本
     */
    public String getSDKVersion() {
        // The same fixed identifier on every device.
        return "TD02";
    }

    /**
     * 获取IMEI
     *
     * @return
     */
    public String getImei() {
        String imei = "";
        if (mAppContext == null) {
            return imei;
        }

        TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return imei;
        }

        try {
            // Whatever getDeviceId returns is passed on, which can be null. An exception, such as
            // a missing phone-state permission, keeps the "" set above.
            imei = tm.getDeviceId();
        } catch (Exception e) {

        }

        return imei;
    }

    /**
     * 获取IMSI
     *
     * @return
     */

    public String getImsi() {
        String imsi = "";
        if (mAppContext == null) {
            return imsi;
        }

        TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return imsi;
        }

        try {
            // As with getImei, the subscriber ID is passed on as returned, null included, and an
            // exception keeps "".
            imsi = tm.getSubscriberId();
        } catch (Exception e) {

        }

        return imsi;
    }

    /**
     * 获取 os
     *
     * @return
     */
    public String getOs() {
        // Reports the primary CPU ABI of the build, for example "arm64-v8a", not the name of the
        // operating system.
        return Build.CPU_ABI;
    }

    /**
     * 获取是否加载证书
     *
     * @return
     */
    public String getSpHasCert() {
        String spHasCert = "";
        if (mAppContext == null) {
            return spHasCert;
        }

        // Gives "1" after saveSpHasCert has run on this device and "0" when nothing was stored,
        // since getFile returns "" for a missing key.
        spHasCert = getFile("spdata", "cert");
        if (TextUtils.isEmpty(spHasCert)) {
            spHasCert = "0";
        }

        return spHasCert;
    }

    /**
     * 保存是否加载过证书
     */
    public void saveSpHasCert() {
        if (mAppContext == null) {
            return;
        }

        // Writes to the same file and key that getSpHasCert reads.
        saveFile("spdata", "cert", "1");
    }

    /**
     * 获取本地数据
     *
     * @param file 用户区分不同业务类型
     * @param key
     * @return
     */
    public String getFile(String file, String key) {
        String data = "";
        try {
            if (mAppContext == null) {
                return data;
            }
            SharedPreferences preferences = mAppContext.getSharedPreferences(file, Context.MODE_PRIVATE);
            // Returns the stored string, or "" when the key is absent. Any Throwable while reading
            // is logged and also yields "".
            data = preferences.getString(key, "");
        } catch (Throwable e) {
            Log.e("orion", "getFileError");
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 存入本地数据
     *
     * @param file  用户区分不同业务类型
     * @param key
     * @param value
     */
    public void saveFile(String file, String key, String value) {
        if (mAppContext == null) {
            return;
        }
        SharedPreferences preferences = mAppContext.getSharedPreferences(file, Context.MODE_PRIVATE);
        // commit writes to storage before returning, so the flag is persisted once this call ends.
        preferences.edit().putString(key, value).commit();
    }

    /**
     * 当前环境是否模拟器
     *
     * @return
     */
    public boolean isBluestacks() {
        // Checks in order and returns on the first decisive test. An os.version property
        // containing "x86" gives true. Otherwise a non-empty telephony device ID decides alone:
        // the result is true only if it equals the literal below. Only when there is no device ID
        // do the build model names "sdk" and "google_sdk" decide.
        String os_version = System.getProperty("os.version");
        if ((os_version != null) && os_version.contains("x86")) {
            return true;
        } else {
            if (mAppContext != null) {
                TelephonyManager tm = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String deviceId = "";
                    try {
                        // Throws without the phone-state permission; no ID is then available.
                        deviceId = tm.getDeviceId();
                    } catch (Exception e) {
                    }
                    if (!TextUtils.isEmpty(deviceId)) {
                        return "000000000000000".equalsIgnoreCase(deviceId);
                    }
                }
            }
        }
        return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
    }

}
