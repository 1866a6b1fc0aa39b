/*
 * Tests LorasNetUtil's blocking GET and POST calls, and LorasHttpUtil's callback-based POST,
 * against the stub and a throwaway local HttpServer. The callback records a single outcome string
 * whose form shows which callback ran: the plain result, a code and message, or "net" with a code.
 * Asynchronous replies reach the callback through the main looper, so await idles that looper
 * until the outcome is set. Parameter errors are reported synchronously, which is why those
 * asserts read outcome without waiting.
 */
package com.selroza.risk.assist.info.info_get.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.selroza.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.apache.http.message.BasicNameValuePair;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LorasNetUtilTest {

    private static final String ASK = "https://riskshield.example/isexists.png";

    /**
     * volatile because a callback may write it on another thread than the polling one; it is reset
     * to null between calls so that await waits for a fresh value.
     */
    private volatile String outcome;

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private final LorasHttpCallback callback = new LorasHttpCallback() {
        public void onSuccess(String result) { outcome = result; }
        public void onFailInCurentThread(int rc, String msg) { outcome = rc + " " + msg; }
        public void onFailInNetThread(int rc, String msg) { outcome = "net " + rc; }
    };

    private String await() throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 seconds, before the current value is returned.
        for (int i = 0; i < 500 && outcome == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test
    public void postsAndGetsOverHttpsAndHttp() {
        String reply = new String(LorasNetUtil.httpPost(ASK, "{\"model\":\"never-listed\"}"));
        assertTrue(reply, reply.contains("\"result\":\"0\""));
        reply = new String(LorasNetUtil.httpGet("http://riskshield.example/isexists.png"));
        assertTrue(reply, reply.contains("\"code\":\"000\""));
        // status and transport failures come back as marked text from httpPost, null from httpGet
        assertEquals("LorasNetUtilError:StatusCode404",
                new String(LorasNetUtil.httpPost("https://riskshield.example/none.png", "{}")));
        // The connection to port 9 on loopback fails, which gives the exception marker rather than
        // a status marker.
        assertEquals("LorasNetUtilError:Exception", new String(LorasNetUtil.httpPost("http://127.0.0.1:9/", "{}")));
        assertEquals(null, LorasNetUtil.httpGet("https://riskshield.example/none.png"));
    }

    @Test
    public void isConnectFollowsTheActiveNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(LorasNetUtil.isConnect(ctx));
        // Clearing the active network makes isConnect false.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(LorasNetUtil.isConnect(ctx));
    }

    @Test
    public void httpUtilPassesTheReplyToTheCallback() throws Exception {
        LorasHttpUtil.getInstance().startHttpPostUsingJsonObject(new JSONObject().put("model", "m"), ASK, callback);
        // await runs twice: the first result serves as the failure message, and the second returns
        // the already-set outcome at once for the check.
        assertTrue(await(), await().startsWith("{\"code\":\"000\""));
    }

    @Test
    public void httpUtilErrorCodes() throws Exception {
        LorasHttpUtil http = LorasHttpUtil.getInstance();
        http.startHttpPostUsingJsonObject(null, ASK, callback);
        // A null JSON object, an empty string and a null URL all give 902 FAIL_ERROR_PARAM before
        // any request is made.
        assertEquals("902 FAIL_ERROR_PARAM", outcome);
        outcome = null;
        http.startHttpPostUsingJsonString("", ASK, callback);
        assertEquals("902 FAIL_ERROR_PARAM", outcome);
        outcome = null;
        http.startHttpPostUsingJsonString("{}", null, callback);
        assertEquals("902 FAIL_ERROR_PARAM", outcome);
        outcome = null;
        // the certificate path issues nothing for a post without device info: an empty reply
        http.startHttpPostUsingJsonString("{}", "https://riskshield.example/cert.png", callback);
        assertEquals("901 FAIL_NULL_RESULT", await());
        outcome = null;
        http.startHttpPostUsingJsonString("{}", "https://riskshield.example/none.png", callback);
        // An HTTP status failure arrives as 911, with LorasNetUtil's marker text appended.
        assertEquals("911 FAIL_HTTP_EXCEPTION:LorasNetUtilError:StatusCode404", await());
    }

    @Test
    public void jsonGoesAsUtf8AndAFormIsLabelledAsAForm() throws Exception {
        // Non-ASCII model names check that JSON bodies reach the stub as UTF-8.
        LorasNetUtil.httpPost("https://riskshield.example/mdlExcl.png", "{\"model\":\"测试机\"}");
        String reply = new String(LorasNetUtil.httpPost(ASK, "{\"model\":\"样品机\"}"));
        assertTrue(reply, reply.contains("\"result\":\"0\""));

        String[] type = new String[1];
        // A local server on a free port records the Content-Type of the request it gets; the
        // one-element array lets the handler lambda write it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            type[0] = ex.getRequestHeaders().getFirst("Content-Type");
            // A length of -1 sends status 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            LorasNetUtil.httpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    Collections.singletonList(new BasicNameValuePair("pin", "alice")));
        } finally {
            // stop(0) shuts down without waiting for open exchanges to finish.
            server.stop(0);
        }
        assertTrue(type[0], type[0].startsWith("application/x-www-form-urlencoded"));
    }
}
