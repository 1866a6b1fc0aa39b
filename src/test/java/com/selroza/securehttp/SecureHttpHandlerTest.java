/*
 * Sends one fixed JSON request through SecureHttpHandler.secureSendDataToServer to the stub cert
 * server, and renders each result as its error code followed by its result bytes as text. One
 * handler is reused across the steps, so a handshake made on it carries over to the sends that
 * follow.
 */
package com.selroza.securehttp;

import static org.junit.Assert.assertEquals;

import com.selroza.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecureHttpHandlerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    private static String send(SecureHttpHandler handler, String url) throws Exception {
        LinkedBlockingQueue<JDJRResultMessage> results = new LinkedBlockingQueue<>();
        handler.secureSendDataToServer("{\"type\":\"00001\",\"jdpin\":\"bob\"}", url, results::add);
        JDJRResultMessage result = results.poll(30, TimeUnit.SECONDS);
        // The result bytes are decoded with the platform charset; on failure they hold the
        // exception's text.
        return result.getErrorCode() + " " + new String(result.getResult());
    }

    // The cert server takes requests only in a session got by a handshake: without one, and when
    // the handshake itself fails, the request fails with the failure's text.
    @Test
    public void requestsFailWithoutASessionAndOnAFailedHandshake() throws Exception {
        SecureHttpHandler handler = new SecureHttpHandler(RuntimeEnvironment.getApplication());
        String url = "http://aks.mobilecert.example/cert";
        // With no handshake yet, the server answers 401 and the send fails with code 10001.
        assertEquals("10001 java.io.IOException: HTTP 401 from " + url, send(handler, url));

        handler.handshakeToServer("http://aks.mobilecert.example/nohandshake");
        // A failed handshake leaves no session, so the send fails and reports that handshake's
        // 404.
        assertEquals("10001 java.io.IOException: HTTP 404 from http://aks.mobilecert.example/nohandshake",
                send(handler, url));

        handler.handshakeToServer("http://aks.mobilecert.example/handshake");
        // After a successful handshake, the same request succeeds with 00000.
        assertEquals("00000 {\"issuccess\":true,\"action\":\"vcode\"}", send(handler, url));
    }
}
