/*
 * Runs one HTTP DNS lookup. request() fetches the server's JSON, and run() starts a
 * SpeedTesterThread for each returned IP, waits up to five seconds on a CountDownLatch, orders the
 * measured IPs by round-trip time and stores them with their TTLs through HttpDNSCache. It then
 * reads the record back from CryptoUtils under the same key and passes it to the DnsHandler. Any
 * exception along the way ends in the "http_exception" callback, so the handler is called once per
 * run.
 */
package com.selroza.dns;

import android.content.Context;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.talrinor.platform.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the HTTP DNS server for one host, speed-tests each IP of the answer, caches the IPs fastest
 * first and calls back with "http_success" and the cache record, or "http_exception" and null.
 */
public class FetchThread implements Runnable {

    private static final String TAG = "HTTPDNS_TEST";
    private static final int TIMEOUT = 5000;
    private final Context mContext;
    private final DnsManager.DnsHandler mHandler;
    private final String mUrlAddress;
    private final String mPort;
    private final String mProtocol;
    private final String mUrl;

    public FetchThread(Context context, DnsManager.DnsHandler handler, String urlAddress, String port,
                       String protocol, String url) {
        mContext = context;
        mHandler = handler;
        mUrlAddress = urlAddress;
        mPort = port;
        mProtocol = protocol;
        mUrl = url;
    }

    @Override
    public void run() {
        String record = null;
        try {
            JSONArray answer = new JSONObject(request()).getJSONArray("ips");
            String host = HttpDNSUtils.getURLHost(mUrlAddress);
            // This list is shared with every speed-test thread started below, so it is wrapped for
            // synchronized access.
            List<IPPack> packs = Collections.synchronizedList(new ArrayList<IPPack>());
            // ipOf and ttlOf stay index-aligned with the answer, so the TTL of a tested IP is
            // found through that IP's position in ipOf.
            List<Integer> ttlOf = new ArrayList<Integer>();
            List<String> ipOf = new ArrayList<String>();
            // Counts one per answered IP; an empty answer gives a count of zero, so await returns
            // at once, ips stays empty, nothing is cached and the handler gets "http_exception".
            CountDownLatch latch = new CountDownLatch(answer.length());
            for (int i = 0; i < answer.length(); i++) {
                JSONObject item = answer.getJSONObject(i);
                ipOf.add(item.getString("ip"));
                ttlOf.add(item.getInt("ttl"));
                new SpeedTesterThread(latch, mProtocol, mPort, host, item.getString("ip"), packs).start();
            }
            // The boolean from await is ignored, so after 5000 ms the code goes on with whatever
            // packs holds at that moment.
            latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
            List<IPPack> tested;
            // Iterating a synchronizedList requires holding its own lock, and the copy freezes the
            // results against threads that are still testing.
            synchronized (packs) {
                tested = new ArrayList<IPPack>(packs);
            }
            Collections.sort(tested, new Comparator<IPPack>() {
                public int compare(IPPack a, IPPack b) {
                    // Sorts by ascending rtt so the fastest IP comes first; rtts of 120, 40 and 80
                    // end up ordered 40, 80, 120.
                    return a.rtt - b.rtt;
                }
            });
            List<String> ips = new ArrayList<String>();
            List<Integer> ttls = new ArrayList<Integer>();
            for (IPPack pack : tested) {
                ips.add(pack.ip);
                // indexOf returns the first match, so if the answer lists one IP twice, both
                // copies get the TTL of the first.
                ttls.add(ttlOf.get(ipOf.indexOf(pack.ip)));
            }
            if (!ips.isEmpty()) {
                HttpDNSUtils util = new HttpDNSUtils(mContext);
                String key = util.getCacheURLAddress(mUrlAddress, mProtocol, mPort);
                // Passing the protocol-and-port key makes the saved entry the same one that is
                // read back on the next line.
                new HttpDNSCache(mContext).saveIPPacks(host, ips, ttls, "0", key);
                byte[] cached = CryptoUtils.newInstance(mContext).getCachedIPByHost(key, util.getLocalAddress(), 0, 0);
                // The reply is a 5-character status followed by the record text; any status other
                // than CryptoUtils.OK leaves record null.
                if (new String(cached, 0, 5).equals(CryptoUtils.OK)) {
                    record = new String(cached, 5, cached.length - 5);
                }
            }
        } catch (Exception e) {
            LorasLogUtil.e(TAG, "FetchThread " + mUrl + ": " + e);
        }
        if (record != null) {
            mHandler.onReceive(mUrlAddress, record, "http_success");
        } else {
            mHandler.onReceive(mUrlAddress, null, "http_exception");
        }
    }

    private String request() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("http status " + conn.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 before it is parsed as JSON.
            return out.toString("UTF-8");
        } finally {
            // Runs in finally so the connection is released even when the status check throws.
            conn.disconnect();
        }
    }
}
