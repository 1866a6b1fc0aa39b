/*
 * Robolectric tests of device helper utilities: splitting a server reply into a leading 5-byte
 * code and its data, random strings and ints, hex parsing, reading the WiFi IP and waiting for a
 * network-provider location fix. Each test first sets shadows of the system services on the test
 * application and only then calls the code those shadows feed.
 */
package com.selroza.tools;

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

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SecureToolsTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    @Test
    public void errorCodeSplitRandomAndHex() {
        // The first five bytes are expected as the code and the rest as the data: bytes 0 to 4
        // give 22045, bytes 5 onward give cert-expired.
        byte[] reply = "22045cert-expired".getBytes();
        assertEquals("22045", new String(JDJRSecureUtils.getErrorCode(reply)));
        assertEquals("cert-expired", new String(JDJRSecureUtils.getRetData(reply)));

        assertTrue(JDJRSecureUtils.getRandomString(40).matches("[a-zA-Z0-9]{40}"));
        for (int i = 0; i < 50; i++) assertTrue(JDJRSecureUtils.getRandomInt(7) >= 0 && JDJRSecureUtils.getRandomInt(7) < 7);

        // Two hex digits make one byte and letter case does not matter, so Ff gives 0xff; empty
        // and null input are both expected to give null rather than an empty array.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff, 0x10}, JDJRSecureUtils.hexStringToBytes("0aFf10"));
        assertNull(JDJRSecureUtils.hexStringToBytes(""));
        assertNull(JDJRSecureUtils.hexStringToBytes(null));
    }

    @Test
    public void localAddressIsTheWifiIpOrNullWhenOffline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network has to be a connected WiFi network for the address to be read;
        // clearing it below models an offline device, for which null is expected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        assertEquals("192.168.1.23", JDJRSecureUtils.getLocalAddress(ctx));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(JDJRSecureUtils.getLocalAddress(ctx));
    }

    @Test
    public void locationWaitsForAFixFromTheNetworkProvider() {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The singleton lives in a static field that can keep a fix from an earlier test, which
        // would make the first updateLocation return a location instead of null.
        ReflectionHelpers.setStaticField(LocationUtils.class, "instance", null); // a fresh singleton
        LocationUtils utils = LocationUtils.newInstance();
        assertSame(utils, LocationUtils.newInstance());

        assertNull(utils.updateLocation(ctx));                        // no fix yet: asks for updates
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        shadowOf(lm).simulateLocation(fix);
        // The simulated fix reaches listeners through main-looper work, so the looper is drained
        // before the listener list and the stored location are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty()); // removed on the first fix
        Location got = utils.getLocation();
        assertEquals(31.25, got.getLatitude(), 0);
        assertEquals(121.5, got.getLongitude(), 0);
        assertSame(got, utils.updateLocation(ctx));
    }
}
