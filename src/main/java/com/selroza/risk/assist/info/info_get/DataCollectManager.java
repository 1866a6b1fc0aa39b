/*
 * Assembles one InfoGetModel DeviceInfo from several sources. IMEI, MAC and local IP come from the
 * risk package's DataCollectManager, ANDROID_ID and serial from the platform, the cell, location
 * and hardware objects from the InfoGetSer singletons, and the Wi-Fi details are read here.
 * initData does the work on the caller's thread, while initDataSync passes it to
 * DataCollectInitTask on a new thread.
 */
package com.selroza.risk.assist.info.info_get;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;

import com.selroza.risk.assist.info.info_get.InfoGetModel.DeviceInfo;
import com.selroza.risk.assist.info.info_get.InfoGetModel.WIFIInfoM;
import com.selroza.risk.assist.info.info_get.InfoGetSer.CellGetSer;
import com.selroza.risk.assist.info.info_get.InfoGetSer.LocationGetSer;
import com.selroza.risk.assist.info.info_get.InfoGetSer.OtherHardwareGetSer;

/**
 * Gathers the living-analysis device info: the identifiers through the risk DataCollectManager,
 * then the cell, location, hardware and Wi-Fi collectors.
 */
public class DataCollectManager {

    /**
     * Receives the outcome of initDataSync on the worker thread rather than on the caller's.
     */
    public interface InitDataSyncCallback {
        void onFinish(int errorCode, DeviceInfo deviceInfo);
    }

    public static DeviceInfo initData(Context context) {
        // isAsync defaults to false.
        return initData(context, false);
    }

    /**
     * isAsync tells a call from DataCollectInitTask's background thread (true) from one on the
     * caller's own thread; both gather the same info.
     */
    public static DeviceInfo initData(Context context, boolean isAsync) {
        // Written fully qualified because it shares its simple name with this class; a new manager
        // is built on every call.
        com.jd.jr.risk.manager.DataCollectManager manager = new com.jd.jr.risk.manager.DataCollectManager(context);
        // The argument order must match the DeviceInfo constructor: imei, android_id, mac_address,
        // serialno, local_ip, then the four collector objects.
        return new DeviceInfo(
                manager.getImei(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                manager.getMacAddress(),
                Build.SERIAL,
                manager.getLocalIPAddress(),
                CellGetSer.INSTANCE.getCellInfoObject(context),
                LocationGetSer.INSTANCE.getLocationInfoObject(context),
                OtherHardwareGetSer.INSTANCE.getObjectInfo(),
                getWifiInfo(context));
    }

    /**
     * Gathers the info on a new thread and hands it to callback there.
     */
    public static void initDataSync(Context context, InitDataSyncCallback callback) {
        // Each call makes a new unpooled thread, so repeated calls run side by side.
        new Thread(new DataCollectInitTask(context, callback)).start();
    }

    private static WIFIInfoM getWifiInfo(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service or missing connection info gives null, and DeviceInfo then
        // leaves out the wifi key.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info == null) {
            return null;
        }
        // Formatter.formatIpAddress turns the int address into dotted form, and concatenating with
        // "" turns the numeric fields into strings.
        return new WIFIInfoM(info.getSSID(), info.getBSSID(), Formatter.formatIpAddress(info.getIpAddress()),
                "" + info.getLinkSpeed(), info.getMacAddress(), "" + info.getRssi(), "" + info.getSupplicantState(),
                com.unionpay.mobile.device.info.DeviceInfo.getWifiScanResults(context));
    }
}
