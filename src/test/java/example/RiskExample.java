/*
 * Runs the risk validation call end to end against the local stub server and prints the code and
 * result its callback receives.
 */
package example;

import com.jd.jr.risk.manager.JDTDRiskService;
import com.selroza.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The README's example: an app asks for risk validation of its order (run with -Dtest=RiskExample). */
@RunWith(RobolectricTestRunner.class)
public class RiskExample {

    /**
     * Set from the callback, which may run on another thread, so the polling loop reads it as
     * volatile.
     */
    private volatile boolean done;

    @Test
    public void payRiskValidation() throws Exception {
        StubServer.start();
        String order = "{\"orderId\":\"EX-2024-0042\",\"amount\":\"99.90\",\"currency\":\"CNY\"}";
        JDTDRiskService.getInstanceService().payRiskValidationWithData(RuntimeEnvironment.getApplication(),
                order, "example-fingerprint", "pay", (code, result) -> {
                    System.out.println("code: " + code);
                    System.out.println("result: " + result);
                    done = true;
                });
        // Up to 500 rounds of 20 ms, about 10 seconds, draining the main looper each time so
        // callbacks posted to it are delivered.
        for (int i = 0; i < 500 && !done; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        StubServer.stop();
    }
}
