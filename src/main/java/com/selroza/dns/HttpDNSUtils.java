package com.selroza.dns;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.selroza.tools.JDJRSecureUtils;
import com.selroza.tools.LocationUtils;

/**
 * URL parts, cache keys and HTTP DNS request URLs for DnsManager, with the device's local address
 * and location.
 */
public class HttpDNSUtils {

    /**
     * parseURLAddress fills the five placeholders in order: server host, looked-up host, local
     * address, library version and hit count.
     */
    private static final String DNS_URL_FORMAT = "http://%s/dns?host=%s&cip=%s&version=%s&hitcount=%d";
    private final Context mContext;

    public HttpDNSUtils(Context context) {
        mContext = context;
    }

    /** The host of a URL, which may come without a scheme. */
    static String getURLHost(String url) {
        // Without a scheme, Uri.parse reads the whole string as a path and getHost gives null, so
        // a bare "host/path" is prefixed to parse its host.
        return Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
    }

    public String getURLProtocal(String url) {
        // Any scheme other than https, including none, counts as http.
        return url.startsWith("https://") ? "https" : "http";
    }

    /** The URL's port, or its scheme's default. */
    public String getURLPort(String url) {
        int port = Uri.parse(url.contains("://") ? url : "http://" + url).getPort();
        if (port == -1) {
            return "https".equals(getURLProtocal(url)) ? "443" : "80";
        }
        return String.valueOf(port);
    }

    /** The key under which the IPs of the URL's host are cached for this protocol and port. */
    public String getCacheURLAddress(String url, String protocol, String port) {
        return protocol + "://" + getURLHost(url) + ":" + port;
    }

    /** The HTTP DNS request for the URL's host at the given server. */
    public String parseURLAddress(String url, String serverHost, int hitCount, String libVersion) {
        return String.format(DNS_URL_FORMAT, serverHost, getURLHost(url), getLocalAddress(), libVersion,
                hitCount);
    }

    public String getLocalAddress() {
        return JDJRSecureUtils.getLocalAddress(mContext);
    }

    public Location getLocation() {
        return LocationUtils.newInstance().getLocation();
    }

    public Location updateLocation() {
        return LocationUtils.newInstance().updateLocation(mContext);
    }
}
