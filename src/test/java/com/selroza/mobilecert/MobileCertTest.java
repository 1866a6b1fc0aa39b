/*
 * Checks the error codes that MobileCertVCodeProcessor and MobileCertManager report against the
 * stub server, where the pin decides whether a request is accepted or refused. Results arrive
 * through callbacks and are passed to the test thread through blocking queues. Whether a
 * certificate is held is read directly from CryptoUtils, whose reply starts with a five-character
 * code.
 */
package com.selroza.mobilecert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.stub.StubServer;
import com.selroza.tools.StringTools;
import com.talrinor.platform.CryptoUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobileCertTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    private static String vcode(String pin) throws Exception {
        LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
        // The callback's return value is unused; only the error code is queued, and the 30-second
        // poll yields null instead of hanging if no callback comes.
        new MobileCertVCodeProcessor(RuntimeEnvironment.getApplication(), pin)
                .sendVcodeApply(result -> { codes.add(result.getErrorCode()); return null; });
        return codes.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void vcodeOfAKnownPinSucceeds() throws Exception {
        assertEquals("00000", vcode("alice"));
    }

    @Test
    public void vcodeRefusalsGive22045AndUnreadableReplies22044() throws Exception {
        assertEquals("22045", vcode("mallory"));
        // no pin: the server's refusal lacks respdata
        assertEquals("22044", vcode(null));
    }

    private static String certCode(String pin) {
        CryptoUtils crypto = CryptoUtils.newInstance(RuntimeEnvironment.getApplication());
        // Passes the pin and its MD5 digest, and compares only the first five bytes of the reply,
        // decoded with the platform charset.
        return new String(crypto.getCertificate(pin, StringTools.getMD5(pin), null), 0, 5);
    }

    @Test
    public void applyStoresACertificateThatTheNextCallFinds() throws Exception {
        LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
        MobileCertRetCallback callback = result -> { codes.add(result.getErrorCode()); return null; };
        MobileCertManager manager = MobileCertManager.newInstance(RuntimeEnvironment.getApplication());
        // Before the apply, no certificate is held for this pin, so the code differs from 00000.
        assertNotEquals("00000", certCode("erin"));

        manager.checkApplyCertWithA2("biz", "{}", "{}", "erin", "ref", callback);
        assertEquals("00000", codes.poll(30, TimeUnit.SECONDS));
        // After a successful apply, the certificate lookup for the same pin answers 00000.
        assertEquals("00000", certCode("erin"));

        // held now: answered at once, with no request to the server
        manager.checkApplyCertWithA2("biz", "{}", "{}", "erin", "ref", callback);
        // A poll with no timeout passes only if the callback already ran inside the second call.
        assertEquals("00000", codes.poll());
    }

    @Test
    public void refusedApplyGivesTheServerCode() throws Exception {
        LinkedBlockingQueue<JDJRResultMessage> results = new LinkedBlockingQueue<>();
        MobileCertManager.newInstance(RuntimeEnvironment.getApplication())
                .checkApplyCertWithA2("biz", "{}", "{}", "mallory", "ref", result -> { results.add(result); return null; });
        // The refused apply reports 22046 rather than a generic failure code.
        assertEquals("22046", results.poll(30, TimeUnit.SECONDS).getErrorCode());
        // Nothing is stored for a refused pin.
        assertNotEquals("00000", certCode("mallory"));
    }
}
