/*
 * Tests how DnsManager resolves a host's address through the stub HTTP-DNS server and caches it.
 * The two-argument getIPbyHost returns null on a miss and starts a background query, so tests poll
 * until the cache answers. The three-argument form calls back with the record or null. DnsRoutes
 * counts queries per host in ASKED, records collector paths in UPLOADS and takes per-host TTLs
 * from TTLS; setUp clears the first two and tearDown clears the last.
 */
package com.selroza.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.stub.DnsRoutes;
import com.selroza.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private Application app;
    private DnsManager dns;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test because one test stops it and starts it again.
        StubServer.start();
        DnsRoutes.ASKED.clear();
        DnsRoutes.UPLOADS.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // DnsManager is a process-wide singleton; each test starts it afresh for its own app
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        dns = DnsManager.newInstance(app, "app-device-1");
    }

    @After
    public void tearDown() {
        DnsRoutes.TTLS.clear();
    }

    private static <T> T poll(Callable<T> call) throws Exception {
        // Gives up after 10 seconds. null and FALSE both mean not yet; any other value ends the
        // wait and is returned.
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = call.call()) == null || Boolean.FALSE.equals(value)) {
            // Fails the test on time-out instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return value;
    }

    @Test
    public void getIPbyHostAsksTheServerThenAnswersFromTheCache() throws Exception {
        String url = "http://files.example/report.pdf";
        // The first call is a miss: it returns null and starts a query in the background.
        assertNull(dns.getIPbyHost(url));
        assertEquals("127.0.0.1", poll(() -> dns.getIPbyHost(url)));
        // The polling calls were answered from the cache, since the host was asked only once.
        assertEquals(Integer.valueOf(1), DnsRoutes.ASKED.get("files.example"));
        // the degrade request at start and the cache hit's record reach the collector, whose
        // replies fail the check against the embedded certificate: func_list stays unset
        poll(() -> DnsRoutes.UPLOADS.containsAll(Arrays.asList("/down/func", "/up/httpdns")));
        // Leaves time for the collector's replies to be handled before the check that nothing was
        // stored.
        Thread.sleep(200);
        assertNull(_bx_SharedPreference_Util.getStringFromSharedPreference(app, "func_list", null));
    }

    @Test
    public void asyncGetIPbyHostGetsTheRecordOrNullWithTheServerDown() throws Exception {
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(2);
        // The host is given in mixed case, and the record shows it lower-cased.
        dns.getIPbyHost("http://Collector.example/up", 3000, (url, ip) -> answers.add(String.valueOf(ip)));
        String record = answers.poll(5, TimeUnit.SECONDS);
        // The record is one string whose fields are separated by & and %, holding the address, TTL
        // 600 and the lower-cased host.
        assertTrue(record, record.matches(
                "127\\.0\\.0\\.1&127\\.0\\.0\\.1&600%collector\\.example%0%\\d{8}1\\.0\\.0"));

        StubServer.stop();
        try {
            dns.getIPbyHost("http://pdf-sign.example/sign", 500, (url, ip) -> answers.add(String.valueOf(ip)));
            // With the server down the callback still fires, once, with null. The 700 ms wait is
            // longer than the 500 ms time-out, which shows no second call arrives.
            assertEquals("null", answers.poll(5, TimeUnit.SECONDS));
            Thread.sleep(700);
            assertTrue(answers.isEmpty());
        } finally {
            StubServer.start();
        }
    }

    // each caller passes its own string: a host already being asked for is not asked again
    @Test
    public void aHostInFlightIsAskedOnce() throws Exception {
        String url = "http://files.example/in-flight.pdf";
        // Each call passes a new string with equal text. A repeated query would show up as an
        // ASKED count of 2.
        assertNull(dns.getIPbyHost(new String(url)));
        assertNull(dns.getIPbyHost(new String(url)));
        dns.getIPbyHost(new String(url), 3000, (u, ip) -> { });
        assertEquals("127.0.0.1", poll(() -> dns.getIPbyHost(url)));
        // Gives any stray query time to reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(Integer.valueOf(1), DnsRoutes.ASKED.get("files.example"));
    }

    // a server that takes the connection and never answers costs the time-out, not a hang
    @Test
    public void speedTestsOfASilentServerTimeOut() throws Exception {
        // The backlog lets the kernel complete the connection even though accept is never called,
        // so the client connects and then waits for a reply that never comes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String port = String.valueOf(silent.getLocalPort());
            SpeedTester tester = new SpeedTester();
            // Running the call in supplyAsync with a 5-second limit turns a hang into a test
            // failure. The result must be the connect time-out code.
            assertEquals(Integer.valueOf(SpeedTester.HTTP_CONNECT_TIMEOUT), CompletableFuture.supplyAsync(
                    () -> tester.httpSpeedTest("127.0.0.1", port, "files.example")).get(5, TimeUnit.SECONDS));
            // HTTPS waits for a handshake the silent server never starts, and also returns the
            // time-out code.
            assertEquals(SpeedTester.HTTP_CONNECT_TIMEOUT, tester.httpsSpeedTest("127.0.0.1", port, "files.example"));
        }
    }

    @Test
    public void cacheDomainsFillsTheCache() throws Exception {
        // The host is given in upper case. It is cached lower-cased and written to the cache file
        // checked below.
        dns.cacheDomains(Arrays.asList("http://PDF-SIGN.example/doc"));
        File cache = new File(app.getCacheDir(), "jdjr_dns");
        poll(() -> cache.exists() && new String(Files.readAllBytes(cache.toPath())).contains("pdf-sign.example"));
        // This answer comes straight from the cache, with no second query.
        assertEquals("127.0.0.1", dns.getIPbyHost("http://pdf-sign.example/doc"));
        assertEquals(Integer.valueOf(1), DnsRoutes.ASKED.get("pdf-sign.example"));
    }

    @Test
    public void funcListSwitchOffStopsLookups() throws Exception {
        // With this func_list value, neither form of getIPbyHost nor cacheDomains sends a query.
        _bx_SharedPreference_Util.putStringValueByKey(app, "func_list", "1011");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        assertNull(dns.getIPbyHost("http://riskcert.example/a"));
        dns.getIPbyHost("http://riskcert.example/a", 100, (url, ip) -> answers.add(String.valueOf(ip)));
        dns.cacheDomains(Arrays.asList("http://riskcert.example/a"));
        // No callback arrives within 500 ms, even though the time-out passed was 100 ms.
        assertNull(answers.poll(500, TimeUnit.MILLISECONDS));
        assertNull(DnsRoutes.ASKED.get("riskcert.example"));
    }

    @Test
    public void isCollectDnsDataFollowsFuncListAndWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With no func_list stored, collection is on.
        assertTrue(dns.isCollectDnsData());
        _bx_SharedPreference_Util.putStringValueByKey(app, "func_list", "1110");
        // With 1110 collection is off. With 0111 it is on or off as Wi-Fi is.
        assertFalse(dns.isCollectDnsData());
        _bx_SharedPreference_Util.putStringValueByKey(app, "func_list", "0111");
        wifi.setWifiEnabled(true);
        assertTrue(dns.isCollectDnsData());
        wifi.setWifiEnabled(false);
        assertFalse(dns.isCollectDnsData());
    }

    @Test
    public void anExpiredEntryIsFetchedAgain() throws Exception {
        // The stub gives this host a 1-second TTL, so the entry expires during the test.
        DnsRoutes.TTLS.put("riskshield.example", 1);
        String url = "http://riskshield.example/check";
        assertNull(dns.getIPbyHost(url));
        assertEquals("127.0.0.1", poll(() -> dns.getIPbyHost(url)));
        // 1.1 seconds is past the 1-second TTL, so the next call is a miss and a new query starts.
        Thread.sleep(1100);
        assertNull(dns.getIPbyHost(url));
        // Waits for the second query to reach the server before expecting the fresh answer.
        poll(() -> DnsRoutes.ASKED.get("riskshield.example") == 2);
        assertEquals("127.0.0.1", poll(() -> dns.getIPbyHost(url)));
    }
}
