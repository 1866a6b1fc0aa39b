/*
 * Pairs an IP with its measured round-trip time; FetchThread sorts these by rtt, smallest first.
 */
package com.selroza.dns;

/**
 * One IP of a host and the time its speed test took, in milliseconds.
 */
public class IPPack {
    final String ip;
    final int rtt;

    public IPPack(String ip, int rtt) {
        this.ip = ip;
        this.rtt = rtt;
    }
}
