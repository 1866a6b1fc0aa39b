/*
 * Serializes a host's IPs and TTLs into one "ip&ttl&ip&ttl" string and hands it, with a cache key
 * and a hit count, to CryptoUtils.cacheIPByHost, returning that call's raw result.
 */
package com.selroza.dns;

import android.content.Context;

import com.talrinor.platform.CryptoUtils;

import java.util.List;

/**
 * Stores the IPs of a host, best first, in the crypto library's HTTP DNS cache.
 */
public class HttpDNSCache {

    private final Context mContext;
    private final CryptoUtils mCryptoUtils;

    public HttpDNSCache(Context context) {
        mContext = context;
        mCryptoUtils = CryptoUtils.newInstance(context);
    }

    /**
     * Null ttls store every IP with TTL 0 (to be refreshed); a null cacheKey stores the domain
     * under its plain http key, as DnsManager's DNS server list is asked for.
     */
    public byte[] saveIPPacks(String domain, List<String> ips, List<Integer> ttls, String hitCount,
                              String cacheKey) {
        StringBuilder ipTtls = new StringBuilder();
        for (int i = 0; i < ips.size(); i++) {
            // Every pair after the first is preceded by '&', so ips [a, b] with ttls [60, 30] give
            // "a&60&b&30"; a non-null ttls must be at least as long as ips, or get(i) throws.
            ipTtls.append(i == 0 ? "" : "&").append(ips.get(i)).append('&')
                    .append(ttls == null ? 0 : ttls.get(i));
        }
        String key = cacheKey != null ? cacheKey : new HttpDNSUtils(mContext).getCacheURLAddress(domain, "http", "80");
        // hitCount must be a decimal integer string, or parseInt throws NumberFormatException;
        // FetchThread passes "0".
        return mCryptoUtils.cacheIPByHost(key, domain, ipTtls.toString(), Integer.parseInt(hitCount));
    }
}
