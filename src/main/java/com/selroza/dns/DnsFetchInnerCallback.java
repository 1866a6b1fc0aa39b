/*
 * Answers a lookup after a server-list refresh has retried its host fetch. If the original
 * lookup's latch is still untaken, it records a cache hit and forwards the IP to the caller's
 * HttpDnsHandler; otherwise the late result is dropped.
 */
package com.selroza.dns;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

class DnsFetchInnerCallback implements DnsManager.DnsHandler {
    final DnsFetchCallback callback;

    DnsFetchInnerCallback(DnsFetchCallback callback) {
        this.callback = callback;
    }


    public void onReceive(String url, String ip, String status) {
        LorasLogUtil.i("DnsManager", "getIPbyHost callback1:ip=" + ip);
        if (DnsManager.isFirstAnswer(callback.latch)) {
            String switchFlag = callback.funcList.substring(1, 2);
            if (switchFlag != null && switchFlag.equals("0")) {
                return;
            }
            DnsManager.cryptoUtils
                    .cachehitUpdate(
                            callback.manager.mUtil.getCacheURLAddress(callback.urlTemp,
                                    callback.urlProtocal, callback.urlPort),
                            1); // 更新缓存命中次数
            callback.httpHandler.onReceive(url, ip);

        }
    }
}
