/*
 * Holds one host's DNS cache record in fields that are set once by the constructor and read by
 * UploadDNSDataThread when it reports the record.
 */
package com.selroza.dns;

import java.util.List;

/**
 * A cache record of one host, as DnsManager parses it: the IP in use and its TTL, every IP with
 * its TTL, the domain, the cache hit count and the seconds left before the record expires.
 */
public class DnsCachedContent {
    public final String url;
    public final String useIp;
    public final int useTtl;
    /**
     * The lists are stored as passed, without a copy, so later changes made by the caller show
     * through; the upload sends their toString form.
     */
    public final List<String> ips;
    public final List<Integer> ttls;
    public final String domain;
    public final int hitCount;
    public final int lastTtl;

    public DnsCachedContent(String url, String useIp, int useTtl, List<String> ips, List<Integer> ttls,
                            String domain, int hitCount, int lastTtl) {
        this.url = url;
        this.useIp = useIp;
        this.useTtl = useTtl;
        this.ips = ips;
        this.ttls = ttls;
        this.domain = domain;
        this.hitCount = hitCount;
        this.lastTtl = lastTtl;
    }
}
