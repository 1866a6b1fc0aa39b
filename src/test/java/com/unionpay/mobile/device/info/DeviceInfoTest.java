/*
 * Robolectric tests of the device information reader: each test fills shadows of settings, WiFi,
 * sensor, connectivity, battery, storage or system-property state and checks the exact strings
 * read back. The storage figures are chosen so the used and free byte counts come out as whole
 * units.
 */
package com.unionpay.mobile.device.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void deviceUuidComesFromAndroidIdAndIsKeptForTheNextCall() throws Exception {
        // The expected value is the name-based UUID of the UTF-8 bytes of ANDROID_ID; changing
        // ANDROID_ID afterwards must not change the answer, so the first result has to be kept and
        // reused.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c2a7e90b3f4c8");
        String first = DeviceInfo.getDeviceUuid(ctx);
        assertEquals(UUID.nameUUIDFromBytes("5d1c2a7e90b3f4c8".getBytes("utf8")).toString(), first);
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        assertEquals(first, DeviceInfo.getDeviceUuid(ctx));
    }

    @Test
    public void wifiScanListSensorsDnsAndBatteryReadTheDevice() throws Exception {
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.emptyList());
        assertEquals("[]", DeviceInfo.getWifiScanResults(ctx));
        shadowOf(wm).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("home", "aa:bb:cc:dd:ee:ff", "", -45, 2412),
                ShadowScanResult.newInstance("cafe", "11:22:33:44:55:66", "", -70, 5180)));
        // Each entry is the BSSID, a space and the signal level, comma-separated inside brackets;
        // SSID and frequency do not appear.
        assertEquals("[aa:bb:cc:dd:ee:ff -45,11:22:33:44:55:66 -70]", DeviceInfo.getWifiScanResults(ctx));

        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER}) {
            Sensor s = ShadowSensor.newInstance(type);
            // Sensor has no public setter for its vendor, so the private field is set by
            // reflection.
            ReflectionHelpers.setField(s, "mVendor", "vendor" + type);
            shadowOf(sm).addSensor(s);
        }
        // Only types 1 (accelerometer) and 5 (light) are expected, in that order, each as type,
        // space, vendor; proximity, type 8, is added but left out.
        assertEquals(Arrays.asList("1 vendor1", "5 vendor5"), DeviceInfo.getSensorVendors(ctx));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("192.0.2.53"));
        lp.addDnsServer(InetAddress.getByName("198.51.100.1"));
        // Clearing the default networks first makes the WiFi network set next the active one,
        // whose link properties then carry the two DNS servers in the order added.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        assertEquals("[\"192.0.2.53\",\"198.51.100.1\"]", DeviceInfo.getDnsServers2(ctx).toString());

        assertEquals("-1", DeviceInfo.getBatteryLevel(ctx));
        // Before any battery broadcast the level reads -1; a sticky broadcast stays available to
        // later readers, so level 57 is seen afterwards.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        assertEquals("57", DeviceInfo.getBatteryLevel(ctx));
        assertEquals("", DeviceInfo.getChannel(ctx)); // no channel asset in this app
    }

    @Test
    public void storageSizesAreFormattedInKMAndGUnits() {
        String data = Environment.getDataDirectory().getPath();
        // Blocks are 4096 bytes: used is 1048573 blocks, 4294955008 bytes, just under 4 GiB yet
        // expected as 4G, and 3 free blocks give 12288 bytes, 12K.
        ShadowStatFs.registerStats(data, 1048576, 3, 3);   // 4 GiB, 3 blocks of 4096 free
        assertEquals("4G", DeviceInfo.getUsedStorage());
        assertEquals("12K", DeviceInfo.getAvailableStorage());
        ShadowStatFs.registerStats(data, 300, 44, 44);     // 256 blocks used
        // Here 256 used blocks are 1048576 bytes, 1M, and 44 free blocks are 180224 bytes, 176K;
        // in the next case zero used bytes give an empty string.
        assertEquals("1M", DeviceInfo.getUsedStorage());
        assertEquals("176K", DeviceInfo.getAvailableStorage());
        ShadowStatFs.registerStats(data, 5, 5, 5);         // nothing used
        assertEquals("", DeviceInfo.getUsedStorage());
        assertEquals("20K", DeviceInfo.getAvailableStorage());
    }

    @Test
    public void radioVersionUpToApi27ComesFromTheBasebandProperty() {
        ShadowSystemProperties.override("gsm.version.baseband", "M8996-1.0");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 27 so the baseband property is read, and it is restored in finally so
        // later tests see the real level even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            assertEquals("M8996-1.0", DeviceInfo.getRadioVersion());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
