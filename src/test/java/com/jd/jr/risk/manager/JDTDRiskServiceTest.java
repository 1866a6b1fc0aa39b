/*
 * Robolectric tests that drive JDTDRiskService.payRiskValidationWithData end to end against a
 * StubServer started once for the class. Each run resets the code, calls the service with a
 * callback that records code and result, and pumps the main looper until the callback fires. Tests
 * steer the service through stored keys: the certificate save-fail counter, per-method crash
 * counters and the remote downgrade flag. Afterwards they read the log the service keeps under
 * RISK_LAST_LOG.
 */
package com.jd.jr.risk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.stub.StubServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JDTDRiskServiceTest {

    /**
     * Every encrypted result must start with this prefix, followed by lower-case hex.
     */
    private static final String PREFIX = "&$#~%(^*_)|";

    private Application ctx;
    /**
     * These fields are volatile because the callback may run on another thread while the test
     * thread polls them.
     */
    private volatile int code;
    private volatile String result;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // the service keeps the first application context in a static; each test has its own
        JDTDRiskService.app = null;
    }

    private void run(String order) throws Exception {
        // -1 means no answer yet. The wait in run ends once the callback sets any other code.
        code = -1;
        JDTDRiskService.getInstanceService().payRiskValidationWithData(ctx, order, "fp-1", "pay",
                (c, r) -> { result = r; code = c; });
        idleUntil(() -> code != -1);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 seconds. On time-out the method returns quietly
        // and the assertions that follow fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling the main looper runs callbacks posted to the main thread, which Robolectric
            // otherwise holds back.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private String lastLog() {
        return _bx_SharedPreference_Util.getStringFromSharedPreference(ctx, "RISK_LAST_LOG", "");
    }

    private void forceCertRenewal() {
        // Setting the counter to its maximum makes the next run go through the certificate renewal
        // path.
        _bx_SharedPreference_Util.putIntValueByKey(ctx, "times_4_save_fail", JDTDRiskService.MAX_CERT_FAIL_TIMES);
    }

    @Test
    public void orderDataComesBackEncryptedWithThePrefix() throws Exception {
        run("{\"orderId\":\"A-1001\",\"amount\":\"12.50\"}");
        assertEquals(JDTDRiskService.SUCCESS, code);
        // \Q..\E quotes the prefix, because its characters are regex symbols. At least 40 hex
        // digits must follow it.
        assertTrue(result, result.matches("\\Q" + PREFIX + "\\E[0-9a-f]{40,}"));
    }

    @Test
    public void firstRunSavesTheCertificateAndTheSecondUsesIt() throws Exception {
        forceCertRenewal();
        run("order-1");
        String first = result;
        assertEquals(0, code);
        String log = lastLog();
        assertTrue(log, log.contains("CERT PROBLEM-SOLVE STRATEGY EXECUTE") && log.contains("CERT CHECK FAIL")
                && log.contains("CERT SAVE CODE ---000") && log.contains("ENCRYPTED SUCCESS"));
        // A successful save resets the fail counter to 0.
        assertEquals(0, _bx_SharedPreference_Util.getIntValueByKey(ctx, "times_4_save_fail", -1));

        run("order-2");
        assertEquals(0, code);
        log = lastLog();
        assertTrue(log, log.contains("CERT CHECK SUCCESS") && !log.contains("CERT SAVE CODE"));
        assertTrue(!first.equals(result));
    }

    @Test
    public void crashedMethodDowngradesAndReportsTheModelThenTheServerDowngradesIt() throws Exception {
        // The model is unique to each run, so the downgrade seen below can only come from this
        // run's report.
        ShadowBuild.setModel("crashy-" + System.nanoTime());
        String counter = String.valueOf(JDTDRiskService.NDK_METHOD_encryptOrderData);
        // Setting the encryptOrderData crash counter to its maximum makes the service downgrade on
        // this device.
        _bx_SharedPreference_Util.putIntValueByKey(ctx, counter, JDTDRiskService.MAX_NDK_CRASH_TIMES);
        run("order-3");
        assertEquals(JDTDRiskService.ERROR_LEVELDOWN_CAUSE_BY_DEVICE, code);
        assertNull(result);
        // the model is posted to the blacklist; the server's "000" clears the counter
        idleUntil(() -> _bx_SharedPreference_Util.getIntValueByKey(ctx, counter, -1) == 0);
        assertEquals(0, _bx_SharedPreference_Util.getIntValueByKey(ctx, counter, -1));

        // The next run now hits the remote downgrade, and the flag is stored as Start.
        run("order-4");
        assertEquals(JDTDRiskService.ERROR_LEVELDOWN_CAUSE_BY_REMOTE, code);
        assertEquals("Start", _bx_SharedPreference_Util.getStringFromSharedPreference(ctx, "RemoteLowLevelControlFlag", ""));
    }

    @Test
    public void noNetworkGives1102() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service answers with the net error code and no result.
        shadowOf(cm).setActiveNetworkInfo(null);
        run("order-5");
        assertEquals(JDTDRiskService.ERROR_NET_ERROR, code);
        assertNull(result);
    }

    @Test
    public void missingCertificateWithoutStoragePermissionGives1101() throws Exception {
        // Emptying the requested permissions removes the storage permission that the certificate
        // save needs.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).requestedPermissions = new String[0];
        forceCertRenewal();
        run("order-6");
        assertEquals(JDTDRiskService.ERROR_NULL_STORAGE_PREMISSION, code);
    }

    @Test
    public void crashDowngradeCallsBackOnceWhenTheBlacklistUploadFails() throws Exception {
        // Starting from Close, this test reaches the device downgrade through the check-method
        // crash counter.
        _bx_SharedPreference_Util.putStringValueByKey(ctx, "RemoteLowLevelControlFlag", "Close");
        _bx_SharedPreference_Util.putIntValueByKey(ctx, String.valueOf(JDTDRiskService.NDK_METHOD_CHECK), JDTDRiskService.MAX_NDK_CRASH_TIMES);
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // With the stub stopped, the blacklist post fails. The wait ends when the net error
        // appears in the log.
        StubServer.stop(); // the blacklist upload gets no reply
        try {
            JDTDRiskService.getInstanceService().payRiskValidationWithData(ctx, "order-7", "fp-1", "pay", (c, r) -> codes.add(c));
            idleUntil(() -> lastLog().contains("ERROR CODE---" + JDTDRiskService.ERROR_NET_ERROR));
        } finally {
            // The server is restarted in finally, because the other tests in the class share it.
            StubServer.start();
        }
        // Exactly one callback, carrying the device downgrade code. The failed upload is only
        // logged and does not call back a second time.
        assertEquals(Collections.singletonList(JDTDRiskService.ERROR_LEVELDOWN_CAUSE_BY_DEVICE), codes);
    }
}
