/*
 * Turns the result of one network host fetch, started by the asynchronous getIPbyHost, into at
 * most one answer for the caller's HttpDnsHandler. It first takes the host out of the manager's
 * in-flight list under MapLock. It then cancels the time-out timer and, if isFirstAnswer grants
 * the shared latch, reports the IP or null and records a cache hit or miss. On a request
 * exception, or when the cache lookup flagged the server list as stale, it also starts a
 * background server-list refresh, passing a DnsFetchInnerCallback that can still give the first
 * answer afterwards.
 */
package com.selroza.dns;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;

class DnsFetchCallback implements DnsManager.DnsHandler {
    /**
     * Shared with the time-out task and the manager's other answer paths; a count of 2 means
     * nobody has answered yet.
     */
    final CountDownLatch latch;
    final DnsManager.HttpDnsHandler httpHandler;
    final Timer timer;
    final String urlFinal;
    /**
     * Switch string read when the lookup started; a 0 at index 1 makes every answer path here
     * return silently after taking the latch.
     */
    final String funcList;
    final String urlTemp;
    final String urlProtocal;
    final String urlPort;
    /**
     * True when the cache lookup returned 25007; it forces a server-list refresh even after a
     * successful fetch.
     */
    final boolean isServerIpUpdate;
    /**
     * Hit count parsed from the cache buffer; handed to the refresh so a retried fetch of the host
     * carries it again.
     */
    final int cachedHitCount;

    final DnsManager manager;

    /**
     * Built in the constructor so that a refresh started from here answers through the same latch,
     * timer-free, via DnsFetchInnerCallback.
     */
    DnsManager.DnsHandler innerHandler = null;


    DnsFetchCallback(DnsManager manager,
                            CountDownLatch latch,
                            String funcList,
                            String urlTemp,
                            String urlProtocal,
                            String urlPort,
                            DnsManager.HttpDnsHandler handler,
                            Timer timer,
                            boolean isServerIpUpdate,
                            String urlFinal,
                            int cachedHitCount) {
        this.manager = manager;
        this.latch = latch;
        this.funcList = funcList;
        this.urlTemp = urlTemp;
        this.urlProtocal = urlProtocal;
        this.urlPort = urlPort;
        this.httpHandler = handler;
        this.timer = timer;
        this.isServerIpUpdate = isServerIpUpdate;
        this.urlFinal = urlFinal;
        this.cachedHitCount = cachedHitCount;

        innerHandler = new DnsFetchInnerCallback(this);
    }

    public void onReceive(String url, String ip, String status) {
        // Clear the in-flight entry first, under the write lock, so a later lookup of the same
        // host starts a new fetch instead of answering null at once.
        manager.MapLock.writeLock().lock();
        for (int i = 0; i < manager.GetingDomainsList.size(); i++) {
            if (manager.GetingDomainsList.get(i) == url) {
                LorasLogUtil.i("DnsManager", "getIPbyHost remove URL =" + url);
                manager.GetingDomainsList.remove(i);
            }
        }
        manager.MapLock.writeLock().unlock();

        // Success needs a non-empty IP and status http_success; the timer is cancelled before the
        // latch check so the time-out task cannot deliver null afterwards.
        if (ip != null && ip.length() != 0 && status != null && status.equals("http_success")) {
            timer.cancel();
            if (DnsManager.isFirstAnswer(latch)) {
                // With the default switch 1111 this character is 1 and the answer goes through;
                // with 0 the method returns after the latch is taken, so the caller gets no answer
                // at all.
                String switchFlag = funcList.substring(1, 2);
                if (switchFlag != null && switchFlag.equals("0")) {
                    return;
                }
                LorasLogUtil.i("DnsManager", "getIPbyHost callback2:ip=" + ip);
                httpHandler.onReceive(url, ip);
                manager.cryptoUtils.cachehitUpdate(manager.mUtil.getCacheURLAddress(urlTemp, urlProtocal,
                        urlPort), 1); // 更新缓存命中次数
            }
        }

        //接口请求IP失败，事实上IP拿不到，或者超时,或者缓存IP过期或者更新IP列表(更新列表主动请求 ip == null)
        if (ip == null && status != null && status.equals("http_exception") || isServerIpUpdate) {
            // The condition reads as (null IP and http_exception) or isServerIpUpdate, because &&
            // binds before ||. A successful fetch flagged stale therefore lands here too, finds
            // the latch already taken by the block above, and only starts the refresh.
            timer.cancel();
            if (DnsManager.isFirstAnswer(latch)) {
                String switchFlag = funcList.substring(1, 2);
                if (switchFlag != null && switchFlag.equals("0")) {
                    return;
                }
                LorasLogUtil.i("DnsManager", "getIPbyHost callback3:urlfinal=" + urlFinal);
                httpHandler.onReceive(url, null);
                manager.cryptoUtils.cachehitUpdate(manager.mUtil.getCacheURLAddress(urlTemp, urlProtocal,
                        urlPort), 0); // 更新缓存命中次数
            }

            LorasLogUtil.i("DnsManager", "ip=%s" + ip + "finalIsServerIPneedUpdate=%d" + isServerIpUpdate);
            // On an exception the refresh fetches the server list and then fetches url again with
            // the saved hit count, answering through innerHandler. In the stale-only case it
            // refreshes the server list without refetching any host.
            if (ip == null && "http_exception".equals(status)) {
                LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost ip == null with HTTP_EXCEPTION");
                manager.updateServerIPsInbackground(true, url, cachedHitCount, innerHandler);
            } else {
                LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost ip success but serverip need update: url = " + urlFinal + ", IP = " + " " + ip);
                manager.updateServerIPsInbackground(false, null, cachedHitCount, innerHandler);
            }
        } else {
            // Any other outcome, such as a non-success status or an empty IP without an exception,
            // ends the lookup with a null answer and a recorded miss.
            timer.cancel();
            if (DnsManager.isFirstAnswer(latch)) {
                String switchFlag = funcList.substring(1, 2);
                if (switchFlag != null && switchFlag.equals("0")) {
                    return;
                }
                LorasLogUtil.i("DnsManager", "getIPbyHost callback4:urlfinal=" + urlFinal);
                httpHandler.onReceive(url, null);
                manager.cryptoUtils
                        .cachehitUpdate(
                                manager.mUtil.getCacheURLAddress(urlTemp,
                                        urlProtocal, urlPort), 0); // 更新缓存命中次数
            }
        }
    }
}
