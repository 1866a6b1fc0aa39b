/*
 * Gathers device, telephony, network, storage, sensor, location and build details as static
 * helpers, each returning a plain value, mostly a String. Most fall back to an empty string when a
 * system service is missing or a call throws; a few use -1, 0, null or an empty collection
 * instead. Several take a different route by API level, such as reading the wlan0 interface
 * directly or calling android.os.SystemProperties through reflection, and others parse /proc,
 * /sys, /etc/hosts or the output of shell commands. Private helpers are shared: formatByteSize
 * renders both storage figures, getInterfaceMacAddress backs getWifiMacAddress, getSystemProperty
 * and getActiveNetworkDnsServers feed getDnsServers2, and getLastKnownLocation feeds
 * getLocationString. Only two values outlive a call: the static channel cache and the UUID that
 * getDeviceUuid persists under the key "tag1".
 */
package com.unionpay.mobile.device.info;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import org.json.JSONArray;

public final class DeviceInfo {
    /**
     * Holds the first line of the "channel" asset once a read succeeds; it stays null after a
     * failed read, so getChannel tries again on the next call.
     */
    private static String channel;
    // Sensor types: accelerometer, gravity, gyroscope, light
    static final int[] sensorTypes = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT};

    public static String getSdkVersion() {
        return Build.VERSION.SDK_INT + "";
    }

    private static String formatByteSize(long size) {
        String str;
        // The pattern keeps at most one fractional digit and always at least one integer digit, so
        // 1536 bytes becomes "1.5K" and 3221225472 bytes becomes "3G".
        DecimalFormat df = new DecimalFormat("#0.#");
        // Zero fails the size > 0 test and falls into the kilobyte branch, so formatByteSize(0)
        // returns "0K" rather than "0B".
        if (size < 1024 && size > 0) {
            str = df.format((double) size) + "B";
        } else if (size < 1048576) {
            str = df.format(((double) size) / 1024.0d) + "K";
        } else if (size < 1073741824) {
            str = df.format(((double) size) / 1048576.0d) + "M";
        } else {
            // The divisor is 1024 cubed written as a double, so the last branch reports binary
            // gigabytes like the K and M branches.
            str = df.format(((double) size) / 1.073741824E9d) + "G";
        }
        return str;
    }

    /**
     * Returns the hardware address of the named interface as lowercase, colon-separated hex, or ""
     * when the interface is absent, has no address, or lookup throws.
     */
    private static String getInterfaceMacAddress(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface == null) {
                return "";
            }
            byte[] macAddress = networkInterface.getHardwareAddress();
            if (macAddress == null || macAddress.length <= 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : macAddress) {
                // The Formatter prints a negative byte as its unsigned value, so a byte of -1
                // becomes "ff" and bytes 0x00, 0x1a become "00:1a:" before the trailing colon is
                // removed.
                sb.append(String.format("%02x:", b));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSubscriberId(Context context) {
        String subscriberId = "";
        try {
            // Returns "" when the telephony service is missing, the id is empty, or the call
            // throws (for example without the phone-state permission); in that last case
            // subscriberId still holds its initial "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            if (tm == null) {
                return "";
            }
            subscriberId = tm.getSubscriberId();
            if (TextUtils.isEmpty(subscriberId)) {
                return "";
            }
        } catch (Exception e) {
        }
        return subscriberId;
    }

    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            if (tm == null) {
                return "";
            }
            // As in getSubscriberId, an exception here leaves deviceId at "", so every failure
            // path yields an empty string.
            deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                return "";
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    public static final String getWifiMacAddress(Context aContext) {
        String macAddress = "";
        // Before Android M the id comes from WifiInfo first, with the wlan0 interface as fallback;
        // from M on only the wlan0 interface is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                WifiManager wifiManager = (WifiManager) aContext.getSystemService("wifi");
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (!(wifiInfo == null || wifiInfo.getMacAddress() == null)) {
                        macAddress = wifiInfo.getMacAddress();
                    }
                }
                if (TextUtils.isEmpty(macAddress)) {
                    macAddress = getInterfaceMacAddress("wlan0");
                }
            } catch (Exception e) {
                macAddress = getInterfaceMacAddress("wlan0");
            }
        } else {
            macAddress = getInterfaceMacAddress("wlan0");
        }
        if (TextUtils.isEmpty(macAddress)) {
            return "";
        }
        // Colons are stripped, so "00:1a:2b:3c:4d:5e" is returned as "001a2b3c4d5e".
        return macAddress.replaceAll(":", "");
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // Uses the short standard-time name of the default zone, with daylight saving ignored.
        return tz == null ? "" : tz.getDisplayName(false, TimeZone.SHORT);
    }

    public static String getSimOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        // Unlike its neighbours, this has no try block, so an exception from the telephony service
        // reaches the caller.
        return tm == null ? "" : tm.getSimOperatorName();
    }

    public static String getMobileNetworkCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
        if (manager == null) {
            return "";
        }
        String networkOperator = manager.getNetworkOperator();
        // The operator string starts with the three-digit country code, so "12345" gives "45";
        // strings of four characters or fewer, or null, give "".
        return (networkOperator == null || networkOperator.length() <= 4) ? "" : networkOperator.substring(3);
    }

    public static String getMobileCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService("phone");
        if (manager == null) {
            return "";
        }
        String networkOperator = manager.getNetworkOperator();
        // Takes the first three characters, so "12345" gives "123"; the same length guard as
        // getMobileNetworkCode applies.
        return (networkOperator == null || networkOperator.length() <= 4) ? "" : networkOperator.substring(0, 3);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE.trim();
    }

    public static String getLocationString(Context context) {
        Location loc = getLastKnownLocation(context);
        if (loc != null) {
            Double longitude = Double.valueOf(loc.getLongitude());
            Double latitude = Double.valueOf(loc.getLatitude());
            // Longitude comes first, so a fix at latitude 20.25 and longitude 10.5 yields
            // "10.5,20.25"; with no known fix the result is "".
            return longitude.toString() + "," + latitude.toString();
        }
        return "";
    }

    public static String getRadioVersion() {
        String radioVersion = "";
        // Up to O_MR1 the baseband property is read through reflection, with "no message" as the
        // default when it is unset; later releases use Build.getRadioVersion.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            try {
                Class systemPropertiesClz = Class.forName("android.os.SystemProperties");
                Object localSystemProperties = null; // get is static; the class cannot be instantiated
                radioVersion = (String) systemPropertiesClz.getMethod("get", String.class, String.class).invoke(localSystemProperties, "gsm.version.baseband", "no message");
            } catch (Exception e) {
            }
        } else {
            radioVersion = Build.getRadioVersion();
        }
        // This logs the Build value whatever branch ran above, so on older releases the logged
        // value can differ from the one returned.
        LorasLogUtil.d("updevice", "Build.getRadioVersion(): " + Build.getRadioVersion());
        return StringUtil.clean(radioVersion);
    }

    public static String getLine1Number(Context context) {
        String line1Number = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
        if (tm == null) {
            return "";
        }
        try {
            // An exception here, or an empty number, leaves the result as "".
            line1Number = tm.getLine1Number();
            if (TextUtils.isEmpty(line1Number)) {
                return "";
            }
        } catch (Exception e) {
        }
        return line1Number;
    }


    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        try {
            // Trims and then removes every inner space, so "Pixel 7 " becomes "Pixel7".
            String strModel = Build.MODEL.trim();
            if (strModel != null) {
                strModel = strModel.replace(" ", "");
            }
            return strModel;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getLanguage(Context context ) {
        String strLanguage;
        try {
            // Returns the language code of the resources' configured locale, such as "en", or ""
            // if the lookup throws.
            strLanguage = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            strLanguage = "";
        }
        return strLanguage;
    }

    public static String getScreenResolution(Context c) {
        // Width comes first, as in "1080*2340", using the current display metrics, so the order
        // follows the current orientation.
        return ("" + c.getResources().getDisplayMetrics().widthPixels + "*" + c.getResources().getDisplayMetrics().heightPixels).trim();
    }

    public static String getUsedStorage() {
        String strUsedStorage;
        try {
            // When external storage is mounted its volume is measured; otherwise the data
            // directory is used.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(sdcard.getPath());
                // blockSize is a long, so the block-count products are computed in long arithmetic
                // and large volumes do not overflow int.
                long blockSize = statFs.getBlockSize();
                // Used space is total minus available bytes; this branch formats the value even
                // when it is zero, while the data-directory branch returns "" for zero or less.
                strUsedStorage = formatByteSize((statFs.getBlockCount() * blockSize) - (statFs.getAvailableBlocks() * blockSize));
            } else {
                File dataDir = Environment.getDataDirectory();
                StatFs statFs = new StatFs(dataDir.getPath());
                long blockSize = statFs.getBlockSize();
                long lSize = (statFs.getBlockCount() * blockSize) - (statFs.getAvailableBlocks() * blockSize);
                if (lSize > 0) {
                    strUsedStorage = formatByteSize(lSize);
                } else {
                    strUsedStorage = "";
                }
            }
            return strUsedStorage;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAvailableStorage() {
        String strAvailableStorage;
        try {
            if ("mounted".equals(Environment.getExternalStorageState())) {
                File sdcard = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(sdcard.getPath());
                long blockSize = statFs.getBlockSize();
                // Only the available block count is multiplied here, so the figure is free space,
                // formatted like getUsedStorage.
                strAvailableStorage = formatByteSize(statFs.getAvailableBlocks() * blockSize);
            } else {
                File dataDir = Environment.getDataDirectory();
                StatFs statFs = new StatFs(dataDir.getPath());
                long blockSize = statFs.getBlockSize();
                long lSize = statFs.getAvailableBlocks() * blockSize;
                if (lSize > 0) {
                    strAvailableStorage = formatByteSize(lSize);
                } else {
                    strAvailableStorage = "";
                }
            }
            return strAvailableStorage;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCpuHardware() {
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            while (true) {
                String text = br.readLine();
                if (text == null) {
                    break;
                } else if (text.contains("Hardware")) {
                    br.close();
                    // Returns the text between the first and second colon of the first line
                    // containing "Hardware", leading space included, so "Hardware\t: XYZ" gives "
                    // XYZ".
                    return text.split(":")[1];
                }
            }
            br.close();
        } catch (IOException e) {
        }
        return "";
    }

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static String getCpuAbi2() {
        return Build.CPU_ABI2;
    }

    public static Map getCpuCacheSizes() throws IOException {
        Map<String, String> cpuCachesFiles = new HashMap();
        // Keys run from "0" to one less than the processor count the runtime reports, but a key is
        // added only when that CPU's cache directory exists.
        int cpuNumbers = Runtime.getRuntime().availableProcessors();
        for (int i = 0; i < cpuNumbers; i++) {
            StringBuilder cpuCacheSizeForEachCpu = new StringBuilder();
            File file = new File("/sys/devices/system/cpu/cpu" + i + "/cache");
            if (file.exists() && file.isDirectory()) {
                for (File indexDir : file.listFiles()) {
                    if (indexDir.isDirectory()) {
                        File sizeFile = new File(indexDir.getAbsolutePath() + "/size");
                        if (sizeFile.exists() && sizeFile.isFile()) {
                            BufferedReader sizeReader = null;
                            try {
                                sizeReader = new BufferedReader(new FileReader(sizeFile));
                                // Each cache level's size is appended with a trailing space, so a
                                // CPU with three levels might map to "32K 32K 256K "; the order
                                // follows listFiles.
                                cpuCacheSizeForEachCpu.append(sizeReader.readLine().trim() + " ");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (sizeReader != null) {
                                    sizeReader.close();
                                }
                            }
                        }
                    }
                }
                cpuCachesFiles.put(String.valueOf(i), cpuCacheSizeForEachCpu.toString());
            }
        }
        return cpuCachesFiles;
    }

    public static String getSerialNumber() {
        String serial = "";
        // Up to O_MR1 the serial comes from the "ro.serialno" system property through reflection;
        // the target passed to invoke is ignored because the method is static.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                serial = (String) get.invoke(c, "ro.serialno");
                if (TextUtils.isEmpty(serial)) {
                    return "";
                }
            } catch (Exception e) {
            }
        } else {
            serial = Build.SERIAL;
        }

        LorasLogUtil.d("updevice", "serial1: " + Build.SERIAL);
        LorasLogUtil.d("updevice", "serial2: " + serial);
        // A null serial from either branch is normalised to "".
        return TextUtils.isEmpty(serial) ? "" : serial;
    }

    public static String getSoundCardCount() throws IOException {
        BufferedReader br = null;
        int count = 0;
        try {
            br = new BufferedReader(new FileReader(new File("/proc/asound/pcm")));
            // Counts the lines of the PCM list; if the file is missing the count stays 0 and "0"
            // is returned.
            while (br.readLine() != null) {
                count++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                br.close();
            }
        }
        return String.valueOf(count);
    }

    public static String getNetworkType2(Context serviceContext) {
        String strNetworkType = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) serviceContext.getSystemService("connectivity");
            if (cm != null) {
                // When Wi-Fi is connected or connecting, "WIFI" is returned and the
                // telephony network type is not consulted.
                NetworkInfo wInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wInfo != null && wInfo.isConnectedOrConnecting()) {
                    return "WIFI";
                }
            }
            TelephonyManager tm = (TelephonyManager) serviceContext.getSystemService("phone");
            if (tm != null) {
                // Network types not listed below, including unknown types, leave the result as "".
                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        strNetworkType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        strNetworkType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        strNetworkType = "4G";
                        break;
                }
            }
        } catch (Exception e) {
            strNetworkType = "";
        }
        return strNetworkType;
    }

    public static String getScreenBrightness(Context context) {
        int currBright = 0;
        try {
            // If the setting does not exist the brightness stays 0, so "0" is returned in that
            // case as well.
            currBright = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(currBright);
    }

    public static String getInputMethodList2(Context c) {
        List inputMethods = ((InputMethodManager) c.getSystemService("input_method")).getInputMethodList();
        StringBuilder inputMethodStringBuilder = new StringBuilder();
        inputMethodStringBuilder.append('[');
        Iterator it = inputMethods.iterator();
        while (it.hasNext()) {
            // Every label is followed by a comma, so two input methods give "[A,B,]" and none give
            // "[]".
            inputMethodStringBuilder.append(((InputMethodInfo) it.next()).loadLabel(c.getPackageManager()) + ",");
        }
        inputMethodStringBuilder.append(']');
        return inputMethodStringBuilder.toString();
    }

    public static String getUsbDeviceProtocols(Context c) {
        // Below HONEYCOMB_MR1 the USB service is not queried and "" is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return "";
        }
        UsbManager usbManager = (UsbManager) c.getSystemService("usb");
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        String usbDeviceProtocols = "";
        if (deviceList != null) {
            StringBuilder s = new StringBuilder();
            for (Map.Entry<String, UsbDevice> d : deviceList.entrySet()) {
                // Each device's protocol is followed by a comma, for example "0,255,"; with no
                // attached devices the result is "".
                s.append(d.getValue().getDeviceProtocol());
                s.append(',');
            }
            usbDeviceProtocols = s.toString();
        }
        return usbDeviceProtocols;
    }

    public static String getBuildFingerprint() {
        return Build.FINGERPRINT;
    }

    public static String getBuildDisplay() {
        try {
            // Same trimming and space removal as getModel, applied to the build display string.
            String strDeviceName = Build.DISPLAY.trim();
            if (strDeviceName != null) {
                strDeviceName = strDeviceName.replace(" ", "");
            }
            return strDeviceName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiSsid(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            if (wifiManager == null) {
                return "";
            }
            WifiInfo w = wifiManager.getConnectionInfo();
            if (w == null) {
                return "";
            }
            // The SSID is returned as WifiInfo reports it, which wraps names that decode as UTF-8
            // in double quotes.
            return w.getSSID();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWifiBssid(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
            if (wifiManager == null) {
                return "";
            }
            WifiInfo w = wifiManager.getConnectionInfo();
            if (w == null) {
                return "";
            }
            // Returns the access point's BSSID, or "" if the Wi-Fi service or connection info is
            // missing or the call throws.
            return w.getBSSID();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return "";
            }
            PackageInfo pi = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS | PackageManager.GET_SIGNATURES);
            if (pi == null) {
                return "";
            }
            // Only versionName is read from the package info; a missing package leaves the result
            // as "".
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static double getScreenDiagonalInches(Context c) {
        double scrSize;
        try {
            DisplayMetrics dm = c.getResources().getDisplayMetrics();
            // Diagonal in pixels, e.g. 1080 by 1920 gives sqrt(1166400 + 3686400), about 2202.9.
            scrSize = Math.sqrt(Math.pow(dm.widthPixels, 2.0d) + Math.pow(dm.heightPixels, 2.0d));
            // The dpi is the density bucket times 160, not the panel's measured density, so the
            // result is approximate: density 3.0 gives 480 dpi and the example above about 4.59
            // inches.
            double dpi = dm.density * 160.0f;
            return scrSize / dpi;
        } catch (Exception e) {
            return 0.0d;
        }
    }

    public static String getEth0Address() {
        try {
            Process proc = Runtime.getRuntime().exec("ip route list table 0");
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    proc.destroy(); // also closes the stream br reads
                    return "";
                } else if (line.contains("eth0")) {
                    String[] infArray = line.split("\\s+");
                    if (!(infArray == null || infArray.length < 3)) {
                        proc.destroy();
                        return infArray[2];
                    }
                }
            }
        } catch (Throwable th) {
        }
        return "";
    }

    public static String getWifiScanResults(Context c) {
        String strWifiScanResults;
        try {
            List<ScanResult> wifiList = ((WifiManager) c.getSystemService("wifi")).getScanResults();
            StringBuilder wifiScanResults = new StringBuilder();
            wifiScanResults.append('[');
            if (wifiList != null) {
                if (wifiList.size() > 0) {
                    int i = 0;
                    while (i < wifiList.size()) {
                        ScanResult scanResult = wifiList.get(i);
                        String bssid = "";
                        int level = scanResult.level;
                        // An empty BSSID is recorded as "", so the entry still carries its level.
                        if (!scanResult.BSSID.isEmpty()) {
                            bssid = scanResult.BSSID;
                        }
                        wifiScanResults.append(bssid);
                        wifiScanResults.append(' ');
                        wifiScanResults.append(level);
                        wifiScanResults.append(',');
                        i++;
                    }
                }
            }
            // Removes the trailing comma only if at least one entry was written, so an empty scan
            // gives "[]" and two results give "[a -60,b -72]".
            if (wifiScanResults.length() > 1) wifiScanResults.deleteCharAt(wifiScanResults.length() - 1);
            wifiScanResults.append(']');
            strWifiScanResults = wifiScanResults.toString();
        } catch (Throwable e) {
            strWifiScanResults = "";
        }
        return strWifiScanResults;
    }

    public static List getSensorVendors(Context c) {
        List<String> vendorList = new ArrayList();
        SensorManager sensorManager = (SensorManager) c.getSystemService("sensor");
        if (sensorManager == null) {
            return vendorList;
        }
        for (int sensor : sensorTypes) {
            for (Sensor s : sensorManager.getSensorList(sensor)) {
                // Each entry pairs the numeric sensor type with a vendor, so an accelerometer
                // appears as "1 SomeVendor"; a type with several sensors adds several entries.
                vendorList.add(sensor + " " + s.getVendor());
            }
        }
        return vendorList;
    }

    public static String getDeviceUuid(Context context) {
        String uuid = "";
        String storedUuid;
        // Locking on the Context only serialises callers that pass the same Context instance.
        synchronized (context) {
            try {
                // A value stored by an earlier call is returned unchanged, so the id stays stable
                // once saved.
                storedUuid = _bx_SharedPreference_Util.getStringFromSharedPreference(context, "tag1", "");
                if (TextUtils.isEmpty(storedUuid)) {
                    String secureId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                    try {
                        UUID id;
                        // An empty secure id, or one equal to the listed constant, is not used;
                        // the device id is tried next, and a random UUID is used only when both
                        // are empty.
                        if (!TextUtils.isEmpty(secureId) && !"9774d56d682e549c".equals(secureId)) {
                            // nameUUIDFromBytes builds a name-based MD5 (version 3) UUID, so the
                            // same source string always gives the same UUID.
                            id = UUID.nameUUIDFromBytes(secureId.getBytes("utf8"));
                        } else {
                            String deviceId = getDeviceId(context);
                            id = !TextUtils.isEmpty(deviceId) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                        }
                        uuid = id.toString();
                    } catch (UnsupportedEncodingException e) {
                        uuid = UUID.randomUUID().toString();
                    }
                    // The freshly derived id is saved so later calls take the stored-value path.
                    _bx_SharedPreference_Util.putStringValueByKey(context, "tag1", uuid);
                    storedUuid = uuid;
                }
            } catch (Exception e) {
                // If anything after derivation throws, the return falls back to uuid, which is ""
                // if no id was derived yet.
                storedUuid = uuid;
            }
        }
        return storedUuid;
    }

    public static String getUserAgent() {
        // Returns the default HTTP user agent system property, or "" when it is unset.
        return System.getProperty("http.agent", "");
    }

    // Logs every local interface address; the result is always empty.
    public static String getLocalNetAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            if (en == null) {
                return "";
            }
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (intf != null) {
                    Enumeration<InetAddress> enumIp = intf.getInetAddresses();
                    if (enumIp != null) {
                        while (enumIp.hasMoreElements()) {
                            Log.e("updevice", enumIp.nextElement().getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }

    public static JSONArray getDnsServers2(Context activityContext) {
        List<String> dnsServers = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From JELLY_BEAN on, the four DNS properties are read in order and only non-empty
            // values are kept.
            for (String systemProperty : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"}) {
                String dns = getSystemProperty(systemProperty);
                if (!TextUtils.isEmpty(dns)) {
                    dnsServers.add(dns);
                }
            }
        }
        if (dnsServers.isEmpty()) {
            // The active-network lookup is used only when none of the properties gave a value.
            dnsServers = getActiveNetworkDnsServers(activityContext);
        }
        JSONArray ja = new JSONArray();
        if (!dnsServers.isEmpty()) {
            for (String value : dnsServers) {
                ja.put(value);
            }
        }
        // The array keeps the order collected and may be empty if both sources give nothing.
        return ja;
    }

    private static String getSystemProperty(String systemProperty) {
        String cmd = "getprop " + systemProperty;
        BufferedReader inBr = null;
        Process ps = null;
        try {
            ps = Runtime.getRuntime().exec(cmd);
            inBr = new BufferedReader(new InputStreamReader(ps.getInputStream()));
            // Only the first line of getprop output is used, and a null or empty line becomes "".
            String str = inBr.readLine();
            if (TextUtils.isEmpty(str)) {
                str = "";
            }
            return str;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inBr.close();
                ps.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private static List getActiveNetworkDnsServers(Context context) {
        List<String> dnsServerList = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm != null) {
                NetworkInfo activeInfo = cm.getActiveNetworkInfo();
                if (activeInfo != null) {
                    for (Network network : cm.getAllNetworks()) {
                        NetworkInfo info = cm.getNetworkInfo(network);
                        // Every network sharing the active network's transport type contributes
                        // its DNS servers, so the list can hold entries from more than one network
                        // and repeat addresses.
                        if (info != null && info.getType() == activeInfo.getType()) {
                            for (InetAddress inetAddress : cm.getLinkProperties(network).getDnsServers()) {
                                dnsServerList.add(inetAddress.getHostAddress());
                            }
                        }
                    }
                }
            }
        }
        return dnsServerList;
    }

    public static String getHostsAddress() {
        // Matches a dotted IPv4 address whose four parts are each 0 to 255.
        Pattern p = Pattern.compile("(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})(\\.(2(5[0-5]{1}|[0-4]\\d{1})|[0-1]?\\d{1,2})){3}");
        String address = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File("/etc/hosts")));
            String[] infArray;
            do {
                address = br.readLine();
                if (address == null) {
                    br.close();
                    // At end of file address is null, so this method returns null when no line
                    // qualifies.
                    return address;
                }
                infArray = address.split("\\s+");
            } while (infArray == null || infArray.length != 2 || !p.matcher(infArray[0]).matches());
            br.close();
            // Returns the host name of the first qualifying line, e.g. "localhost".
            address = infArray[1];
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    public static String getProxyEnabled() {
        // Reports "true" whenever the http.proxyHost system property is non-empty, without
        // checking the port.
        if (TextUtils.isEmpty(System.getProperty("http.proxyHost", ""))) {
            return "false";
        }
        return "true";
    }

    public static String getProxyHost() {
        return System.getProperty("http.proxyHost", "");
    }

    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService("location");
        if (locationManager == null) {
            return null;
        }
        Location loc = null;
        try {
            // GPS is preferred, with the network provider as fallback when GPS has no fix; if GPS
            // is disabled only the network provider is asked.
            if (locationManager.isProviderEnabled("gps")) {
                loc = locationManager.getLastKnownLocation("gps");
                if (loc == null && locationManager.isProviderEnabled("network")) {
                    loc = locationManager.getLastKnownLocation("network");
                }
            } else if (locationManager.isProviderEnabled("network")) {
                loc = locationManager.getLastKnownLocation("network");
            }
        } catch (Exception e) {
        }
        return loc;
    }

    public static String getAdbEnabled(Context context) {
        try {
            // Returns "1" when the setting is positive, "0" when it is zero, and "" when it does
            // not exist.
            if (Settings.Secure.getInt(context.getContentResolver(), "adb_enabled") > 0) {
                return "1";
            }
            return "0";
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getBatteryLevel(Context context) {
        int batterLevel = -1;
        if (context == null) {
            return String.valueOf(-1);
        }
        try {
            // Registering a null receiver returns the last sticky battery broadcast; the raw
            // "level" extra is returned without dividing by "scale", and -1 when it is absent or
            // the call fails.
            batterLevel = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("level", -1);
        } catch (Exception e) {
        }
        return String.valueOf(batterLevel);
    }

    // Reads the adapter address through the hidden mService binder.
    public static String getBluetoothAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Field serviceField = BluetoothAdapter.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object btManagerService = serviceField.get(adapter);
            if (btManagerService == null) {
                // Returns null when the service field is empty, but "" when reflection fails.
                return null;
            }
            Method getAddress = btManagerService.getClass().getMethod("getAddress");
            if (getAddress != null) {
                Object obj = getAddress.invoke(btManagerService);
                if (obj != null) {
                    return obj.toString();
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getChannel(Context context) {
        if (channel == null) {
            BufferedReader br = null;
            InputStream is = null;
            try {
                is = context.getAssets().open("channel");
                // The asset is decoded as GBK and only its first line is kept.
                br = new BufferedReader(new InputStreamReader(is, "GBK"));
                channel = br.readLine();
            } catch (Exception e) {
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // Callers get "" rather than null while no channel value has been read.
        return channel == null ? "" : channel;
    }

}
