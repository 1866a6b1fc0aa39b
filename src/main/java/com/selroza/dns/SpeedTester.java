package com.selroza.dns;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Measures how long one IP takes to answer a request, in milliseconds. Any exception is
 * reported as HTTP_CONNECT_TIMEOUT rather than thrown, so callers always get a number.
 */
public class SpeedTester {

    
    private static final String TAGTEST = "HTTPDNS_TEST";
    /**
     * Connect and read timeout in milliseconds, applied to both HTTP and HTTPS tests.
     */
    static final int TIMEOUT = 500;
    /**
     * 60 * 1000 = 60000 ms, the value returned for any failed test.
     */
    static final int HTTP_CONNECT_TIMEOUT = 60 * 1000;


    protected int httpsSpeedTest(String ipAddress, String port, final String host) {
        int rtt = 0;
        HttpsURLConnection conn = null;

        try
        {
            String httpsUrlhead;

            // With no port, the URL uses the scheme default, 443 here and 80 for plain HTTP.
            if(port == null || port.length() == 0)
                httpsUrlhead = "https://" + ipAddress;
            else
                httpsUrlhead = "https://" + ipAddress + ":" + port;


            // The timing starts before the TLS context is built, so that setup cost is counted in
            // rtt.
            long start = System.currentTimeMillis();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());
            URL url = new URL(httpsUrlhead);
            conn = (HttpsURLConnection) url.openConnection();
            if (conn != null) {
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            conn.setRequestMethod("GET");
            // The URL names an IP, so the real host name is sent in the Host header instead.
            conn.setRequestProperty("Host", host);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setDoInput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // the URL carries the IP address, so the certificate is checked against the real host name
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });

            conn.getResponseCode();

            // Covers the TLS setup, the handshake and the response code.
            rtt = (int )(System.currentTimeMillis() - start);

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }

            // Any exception, including a bad URL or TLS setup failure, yields 60000 ms.
            rtt = HTTP_CONNECT_TIMEOUT;
        }
        return rtt;

    }



    protected int httpSpeedTest(String ipAddress, String port, String host)
    {
        int rtt = 0;
        HttpURLConnection conn = null;
        String httpUrlhead;

        LorasLogUtil.i(TAGTEST,"httpSpeedTest start serverUrl = " + ipAddress);

        if(port == null || port.length() == 0)
            httpUrlhead = "http://" + ipAddress;
        else
            httpUrlhead = "http://" + ipAddress + ":" + port;


        try {
            long start = System.currentTimeMillis();
            URL url = new URL(httpUrlhead);
            // The JDK refuses to set "Host" unless this property is true. It is a process-wide
            // system property, read when the first connection is opened, so it affects every
            // connection in the process.
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Host", host);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);

            if (conn != null) {
                conn.disconnect();
            }

            conn.getResponseCode();

            // Covers the time from URL creation to the response code.
            rtt = (int )(System.currentTimeMillis() - start);

            LorasLogUtil.i(TAGTEST,"httpSpeedTest rtt =" + rtt + " url =" + httpUrlhead);

            conn.disconnect();

        } catch (Exception e) {

            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            LorasLogUtil.i(TAGTEST,"httpSpeedTest timeout" + ":url = " + httpUrlhead);
            // Any failure, timeout or not, yields 60000 ms.
            rtt = HTTP_CONNECT_TIMEOUT;
        }
        return rtt;
    }





}
