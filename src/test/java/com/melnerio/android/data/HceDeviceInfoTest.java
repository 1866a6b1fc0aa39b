/*
 * Tests HceDeviceInfo.getDeviceFingerPrint, which builds a JSON of Build fields plus a device id.
 * The id comes from telephony and falls back to Build.SERIAL when that is null. When the
 * phone-state permission is denied the id is left out, while the Build fields remain.
 */
package com.melnerio.android.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HceDeviceInfoTest {

    @Test
    public void fingerprintTakesTheDeviceIdThenTheSerialAndSurvivesADeniedPermission() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        JSONObject fp = HceDeviceInfo.getDeviceFingerPrint(ctx);
        assertEquals(Build.MANUFACTURER, fp.getString("deviceManufacturer"));
        assertEquals(Build.MODEL, fp.getString("model"));
        assertEquals(Build.PRODUCT, fp.getString("product"));
        assertEquals("358240051111110", fp.getString("deviceId"));

        shadowOf(tm).setDeviceId(null);
        // A null device id falls back to the serial.
        assertEquals(Build.SERIAL, HceDeviceInfo.getDeviceFingerPrint(ctx).getString("deviceId"));

        shadowOf(tm).setReadPhoneStatePermission(false);
        try {
            fp = HceDeviceInfo.getDeviceFingerPrint(ctx);
        } finally {
            // The permission is restored in finally, so the shadow is not left denying it if the
            // call throws.
            shadowOf(tm).setReadPhoneStatePermission(true);
        }
        assertEquals(Build.PRODUCT, fp.getString("product"));
        // Without the permission the key is absent rather than empty, and no exception escapes.
        assertFalse(fp.has("deviceId"));
    }
}
