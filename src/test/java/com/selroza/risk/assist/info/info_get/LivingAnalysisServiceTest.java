/*
 * Exercises LivingAnalysisService.Instance, which collects sensor samples and device info, posts
 * them to the stub and returns a token through a callback. HTTP replies land on the main looper,
 * so Result.await idles that looper in a loop until a code arrives. LivingRoutes.record exposes
 * what the stub received for a token, so a test can inspect the posted JSON. Tests also cover
 * refusal codes, a token lookup from storage after the in-memory token is cleared, and failing
 * posts; the stub is stopped after the class.
 */
package com.selroza.risk.assist.info.info_get;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import com.selroza.stub.LivingRoutes;
import com.selroza.stub.StubServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the stub server's TLS runs on the JDK's own provider
public class LivingAnalysisServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** One callback's code and token; code stays -1 until it comes. */
    static class Result implements LivingAnalysisService.C2ULAICallback, LivingAnalysisService.GLATokenCallback {
        /**
         * -1 means no callback yet, since every code checked here is 0 or above; the fields are
         * volatile because the callback and the waiting loop can run on different threads.
         */
        volatile int code = -1;
        volatile String token;

        @Override
        public void onFinish(int errorCode, String token) {
            this.token = token;
            // The token is written before the code, so once await sees the code change, the token
            // is visible too.
            this.code = errorCode;
        }

        /** Runs the main looper (where the HTTP replies land) until the callback came. */
        Result await() throws InterruptedException {
            // At most 400 rounds of 50 ms, about 20 seconds, then it returns whatever it has and
            // leaves the caller's assertions to fail.
            for (int i = 0; i < 400 && code == -1; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return this;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    private Result upload(Context ctx, String pin) {
        Result result = new Result();
        LivingAnalysisService.Instance.collectAndUpLivingAnalysisInfo(ctx, pin, result);
        return result;
    }

    @Test
    public void uploadPosts128SamplesWithDeviceInfoAndReturnsToken() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // A fake accelerometer is registered before the upload starts, so the service finds a
        // sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        Result result = upload(context, "pin-1");
        // A single event is sent, yet the record below holds 128 samples.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1.5f, -2f, 3f}).build());
        result.await();

        assertEquals(0, result.code);
        JSONObject record = new JSONObject(LivingRoutes.record(result.token));
        assertEquals("pin-1", record.getString("pin"));
        JSONObject samples = record.getJSONObject("sensors");
        assertEquals(128, samples.length());
        // Sample 127 reports the x value 1.5 as "150000", that is, scaled by 100000.
        assertEquals("150000", new JSONObject(samples.getString("sensor_127")).getString("alx_x"));
        JSONObject device = record.getJSONObject("deviceInfo");
        assertEquals(Build.SERIAL, device.getString("serialno"));
        assertTrue(device.getJSONObject("hardware").getString("Memory").contains("MemTotal:"));
        // With no Wi-Fi scan results, the list is posted as an empty JSON array.
        assertEquals("[]", device.getJSONObject("wifi").getString("WifiList"));
    }

    @Test
    public void refusesNullContextAndCallsWithinCooldown() throws Exception {
        // A null context is refused at once with 800, with no wait.
        assertEquals(800, upload(null, "pin").code);
        Result first = upload(context, "pin");
        // While the first upload is still running, a second call gets 801.
        assertEquals(801, upload(context, "pin").code);
        assertEquals(0, first.await().code);
        // Once the first upload has finished, a call right after it gets 802.
        assertEquals(802, upload(context, "pin").code);
    }

    @Test
    public void tokenCallAnswersTheStoredToken() throws Exception {
        Result uploaded = upload(context, "pin").await();
        LivingAnalysisService.Instance.token = null; // as after a restart: only the stored token is left

        Result result = new Result();
        LivingAnalysisService.Instance.getLivingAnalysisToken(context, result);

        assertEquals(0, result.await().code);
        // The answered token is the one the earlier upload produced.
        assertEquals(uploaded.token, result.token);
    }

    @Test
    public void tokenCallReports902WhenThePostFails() throws Exception {
        LivingAnalysisService.Instance.token = null; // none in memory and none stored: the server refuses ""

        Result result = new Result();
        LivingAnalysisService.Instance.getLivingAnalysisToken(context, result);

        assertEquals(902, result.await().code);
        // On this failure the reported token is the empty string, not null.
        assertEquals("", result.token);
    }

    @Test
    public void uploadReports902WhenThePostFails() throws Exception {
        // Stopping the stub makes the post fail, and finally restarts it so later tests still have
        // a server.
        StubServer.stop();
        try {
            assertEquals(902, upload(context, "pin").await().code);
        } finally {
            StubServer.start();
        }
    }
}
