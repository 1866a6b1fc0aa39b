/*
 * Robolectric tests of device data collection. The telephony, Wi-Fi, location and connectivity
 * shadows are given known values, and the tests check what DataCollectUtil.initData and
 * DataCollectManager derive from them. They cover the full key set of the collected JSON, the cert
 * flag kept in storage, the network type names, the face-pay payload from getDataJson, and the
 * emulator check.
 */
package com.jd.jr.risk.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.jd.jr.risk.util.DataCollectUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DataCollectManagerTest {

    /**
     * Robolectric gives each test a fresh application, so shadow settings made in one test do not
     * carry over to the next.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void initDataGivesEveryKeyFromTheDevice() throws Exception {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("867530900000001");
        shadowOf(tm).setSubscriberId("460001234567890");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("12:ab:34:cd:56:ef");
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.5);
        fix.setLongitude(116.25);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is both enabled and given a last fix. The longitude and latitude expected
        // below come from this fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        JSONObject json = DataCollectUtil.initData(ctx).getJsonData();

        TreeSet<String> keys = new TreeSet<>();
        json.keys().forEachRemaining(keys::add);
        // The keys are compared as sorted sets, so their order in the JSON does not matter, but
        // any missing or extra key fails the test.
        assertEquals(new TreeSet<>(Arrays.asList("platform", "sdkVersion", "appName", "resolution",
                "networkType", "localIp", "mac", "uuid", "longitude", "latitude", "timeZone", "language",
                "osVersion", "appId", "appVersion", "deviceType", "fcuuid", "uploadType", "imei", "imsi", "os",
                "spHasCert", "isSupportTouchID")), keys);
        // Colons in the MAC become dashes: 12:ab:34:cd:56:ef is expected as 12-ab-34-cd-56-ef.
        assertEquals("12-ab-34-cd-56-ef", json.getString("mac"));
        // Coordinates come back as strings of the doubles. 116.25 and 39.5 are exact in binary, so
        // no rounding digits appear.
        assertEquals("116.25", json.getString("longitude"));
        assertEquals("39.5", json.getString("latitude"));
        assertEquals("460001234567890", json.getString("imsi"));
        // fcuuid is the device id with Build.SERIAL appended, so it changes if either one changes.
        assertEquals("867530900000001" + Build.SERIAL, json.getString("fcuuid"));
        assertEquals(ctx.getPackageName(), json.getString("appId"));
        // Only the width*height form is checked, for example 480*800, because the numbers depend
        // on the emulated display.
        assertTrue(json.getString("resolution").matches("\\d+\\*\\d+"));
    }

    @Test
    public void certFlagIsZeroUntilSavedThenOne() {
        DataCollectManager m = new DataCollectManager(ctx);
        // An empty "cert" value under "spdata" counts as no certificate, so the flag reads 0.
        m.saveFile("spdata", "cert", "");
        assertEquals("0", m.getSpHasCert());
        m.saveSpHasCert();
        // A new manager reads 1, which shows saveSpHasCert stores the flag outside the instance.
        assertEquals("1", new DataCollectManager(ctx).getSpHasCert());
    }

    @Test
    public void networkTypeNamesWifiAndMobileGenerations() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        DataCollectManager m = new DataCollectManager(ctx);
        // Each row is {connectivity type, telephony subtype}. Wi-Fi ignores the subtype, LTE maps
        // to 4G and HSPA maps to 3G.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 0}, {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA}};
        String[] names = {"wifi", "4G", "3G"};
        for (int i = 0; i < cases.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, cases[i][0], cases[i][1], true, true));
            assertEquals(names[i], m.getNetworkType());
        }
        // With no active network the name is an empty string, not null.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", m.getNetworkType());
    }

    @Test
    public void facePayPayloadCarriesTheImageHashOrTheTokenAndTheDeviceInfo() throws Exception {
        // Any bytes would do here, since only their hash is compared.
        byte[] face = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5};
        JSONObject json = new JSONObject(DataCollectManager.getDataJson(ctx, face));
        // The expected data value is the MD5 of the Base64 text of the image, not of the raw
        // bytes. %032x on a positive BigInteger keeps leading zeros, so there are always 32 hex
        // digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.getEncoder().encodeToString(face).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), json.getString("data"));
        // Joining the two strings checks in one assertion that cert and visa are both empty.
        assertEquals("", json.getString("cert") + json.getString("visa"));
        assertEquals("TDSDK_TYPE_FACE_PAY/1", json.getString("type") + "/" + json.getString("invokeType"));
        assertEquals("", json.getJSONObject("deviceInfo").getString("fingerprints"));
        // A null image gives an empty string instead of a JSON payload.
        assertEquals("", DataCollectManager.getDataJson(ctx, (byte[]) null));

        // The string overload puts the token into both visa and data.
        json = new JSONObject(DataCollectManager.getDataJson(ctx, "assist-face-token"));
        assertEquals("assist-face-token", json.getString("visa"));
        assertEquals("assist-face-token", json.getString("data"));
        assertEquals(ctx.getPackageName(), json.getJSONObject("deviceInfo").getString("appId"));
        json = new JSONObject(DataCollectManager.getDataJson(ctx, (String) null));
        // With a null token both keys are left out, not set to empty values.
        assertFalse(json.has("visa") || json.has("data"));
    }

    @Test
    public void emulatorCheckWithoutPhoneStatePermissionFallsBackToTheModel() {
        // Without the phone-state permission the result depends on Build.MODEL: the default model
        // is not flagged and the model "sdk" is.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertFalse(new DataCollectManager(ctx).isBluestacks());
        ShadowBuild.setModel("sdk");
        assertTrue(new DataCollectManager(ctx).isBluestacks());
    }
}
