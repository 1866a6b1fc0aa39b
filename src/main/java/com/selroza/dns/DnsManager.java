/*
 * Resolves host names to IPs through an HTTP DNS service backed by a local cache, as a
 * process-wide singleton. Lookups first ask cryptoUtils' cache by host key, local address and
 * rounded location. On a miss the host goes into GetingDomainsList under MapLock, so only one
 * fetch per host runs, and fetchDNS runs a FetchThread whose handler removes it again. The
 * asynchronous getIPbyHost races a timer, cache, fetch, refresh and error paths against one
 * CountDownLatch through isFirstAnswer. The synchronous overload returns only cached IPs and
 * refreshes in the background.
 */
package com.selroza.dns;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.selroza.datacollector.SDKRequestDegradeThread;
import com.selroza.datacollector.UploadDNSDataThread;
import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.talrinor.platform.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DnsManager {

    /**
     * Application context, so the singleton keeps no Activity alive.
     */
    private final Context mContext;
    /**
     * volatile so the double-checked locking in newInstance never hands out a half-built instance.
     */
    private static volatile DnsManager instance = null;
    /**
     * Static but assigned in the constructor; DnsFetchInnerCallback reads it directly, so it is
     * usable only after newInstance has run once.
     */
    static CryptoUtils cryptoUtils;
    private static final Object lock = new Object();
    private static final String TAG = "DnsManager";
    /**
     * Server-list request: the server address, the queried host, the local address and the library
     * version, filled in that order by fetchDNS.
     */
    private String urlFormat = "http://%s/dns?host=%s&cip=%s&version=%s";
    /**
     * Not final: a failed refresh switches it once to DNS_SERVER_DOMAIN_2. fetchDNS compares
     * addresses with it to choose the server-list request shape.
     */
    private static String DNS_SERVER = "resolver-a.example";
    private String mDeviceId; // app唯一标识
    HttpDNSUtils mUtil;
    /**
     * Lower-cased hosts with a fetch in flight; read and changed only while holding MapLock's
     * write lock.
     */
    List<String> GetingDomainsList; // Get Domain List
    HttpDNSCache httpDNSCache;
    /**
     * Index passed to getDnsServerIp when building a server-list request; nothing in this class
     * changes it from 0.
     */
    int serverIPindex = 0;
    /**
     * Only the write lock is ever taken, so it acts as a plain mutex around GetingDomainsList.
     */
    ReentrantReadWriteLock MapLock;
    private static final String DNS_SERVER_DOMAIN_1 = "resolver-a.example";
    private static final String DNS_SERVER_DOMAIN_2 = "resolver-b.example";
    /**
     * Each default can be overridden by the selroza.dns.server.ip system property; all four read
     * the same property, so setting it gives them one shared value.
     */
    private static final String DEFAULT_DNS_SERVER_1 = System.getProperty("selroza.dns.server.ip", "203.0.113.10");
    private static final String DEFAULT_DNS_SERVER_2 = System.getProperty("selroza.dns.server.ip", "203.0.113.11");
    private static final String DEFAULT_DNS_SERVER_3 = System.getProperty("selroza.dns.server.ip", "203.0.113.12");
    private static final String DEFAULT_DNS_SERVER_4 = System.getProperty("selroza.dns.server.ip", "203.0.113.13");
    /**
     * Only the initial capacity of the default list; getDefaultServerIp adds four entries.
     */
    private static final int SERVER_IP_COUNT = 5;

    /**
     * One runnable shared by all uploads: each upload sets its content and submits the same object
     * to the pool again.
     */
    UploadDNSDataThread uploadThread = null;

    private DnsManager(Context context, String deviceId) {
        mContext = context.getApplicationContext();
        cryptoUtils = CryptoUtils.newInstance(mContext);
        mDeviceId = deviceId;
        // Read once here for the degrade thread; the lookup methods reread the switch on every
        // call, so later changes take effect there.
        String funcList = _bx_SharedPreference_Util.getStringFromSharedPreference(mContext, "func_list", "1111");

        mUtil = new HttpDNSUtils(mContext);
        GetingDomainsList = new ArrayList<String>();


         MapLock= new ReentrantReadWriteLock();


        // The cache object and the native cache file must exist before the refresh below, because
        // that refresh reads server IPs through cryptoUtils.
        httpDNSCache = new HttpDNSCache(mContext);
        //初始化缓存文件并写入默认安远域名IP列表
        initCacheWithDefaultServerIps();

        uploadThread = new UploadDNSDataThread(mContext);

        //初始化服务器IP列表
        updateServerIPsInbackground(false,null,0,new DnsHandler() {
            @Override
            public void onReceive(String url, String ip, String status) {
                // The startup refresh passes false, so it only refreshes the server list and
                // retries no host; its answer is just logged.
                LorasLogUtil.i("JYTEST", "hello");
            }
        });


        //android 6.0解决获取位置信息权限问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and later location is a runtime permission, and it can be requested
            // only from an Activity. With any other context no request is made, and lookups fall
            // back to 0,0 whenever no location is available.
            String[] permissionList = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
            int permissionResult = ContextCompat.checkSelfPermission(context.getApplicationContext(),
                    permissionList[0]);
            if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                if(context instanceof Activity){
                    ActivityCompat.requestPermissions((Activity)context, permissionList, 100);
                }
            }
        }
        // 获取位置信息
        mUtil.updateLocation();
        // Runs the degrade check on the shared pool with the switch string read at start-up.
        RealTimeThreadPool.getInstance().execute(
                new SDKRequestDegradeThread(context, mDeviceId, funcList));


    }

    /**
     * True for the first answer of one asynchronous lookup only (cache, server, time-out or
     * error): it takes the latch down from 2 under a lock, so the handler is called back once.
     */
    static boolean isFirstAnswer(CountDownLatch latch) {
        // Locking on the latch makes check-and-decrement atomic; otherwise two racing paths could
        // both read 2. The first caller takes the count from 2 to 1 and gets true; every later
        // caller sees 1 and gets false.
        synchronized (latch) {
            if (latch.getCount() != 2) {
                return false;
            }
            latch.countDown();
            return true;
        }
    }

    public static DnsManager newInstance(Context context,String deviceId) {
        // Double-checked: the lock is taken only while instance is null. Later calls return the
        // first instance and ignore their own context and deviceId.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DnsManager(context,deviceId);
                }
            }
        }
        return instance;
    }
    /**
     * 获取本地缓存信息content
     *
     * @param url 域名信息
     * @param streamBuffer 本地缓存信息
     */
    private DnsCachedContent getCachedContent(String url, String streamBuffer) {
        if (streamBuffer != null && streamBuffer.length() != 0) {
            ArrayList<String> arrayIP = new ArrayList<String>();
            ArrayList<Integer> arrayTTL = new ArrayList<Integer>();
            String strDomain = "";
            int nCachedhitCnt = 0;
            int nUseIP_TTL = 0;
            int nLastIP_TTL = 0;
            // Worked example: a&a&60&b&30%host%3%00000120v gives use IP a with TTL 60, IP list
            // [a,b], TTLs [60,30], hit count 3 and last TTL 120. Fewer than four %-fields, or a
            // non-numeric count, throws to the caller instead of returning null.
            String strm[] = streamBuffer.split("%");
            //strm[0]:IP1&TTl1&IP2&TTL2&IP3&TTL3  strm[1]:domain  strm[2]:Hitcache.strm[3]:nLastIPTTL + version
            if(strm != null && strm[0] != null && strm[1] != null && strm[2] != null && strm[3] != null){
                strDomain = strm[1];
                nCachedhitCnt = Integer.parseInt(strm[2]);
                nLastIP_TTL = Integer.parseInt(strm[3].substring(0, 8));
                LorasLogUtil.i("HTTPDNS_TEST", "nInvalidTimes=" + nLastIP_TTL + ",strm[3]=" + strm[3].substring(0, 8) + "nCachedhitCnt=" + nCachedhitCnt + "strm[2]=" + strm[2]);
                String IPTTL[] = strm[0].split("&");
                if(IPTTL != null && IPTTL.length != 0){
                    String strUseIP = IPTTL[0];
                    // IP/TTL pairs start at index 1, after the use IP. If the use IP is listed
                    // more than once, the last match sets its TTL.
                    for(int i = 1;i < IPTTL.length;i += 2){
                        arrayIP.add(IPTTL[i]);
                        if(strUseIP.equals(IPTTL[i])){
                            nUseIP_TTL = Integer.valueOf(IPTTL[i + 1]);
                        }
                        arrayTTL.add(Integer.valueOf(IPTTL[i + 1]));
                    }

                    // Null when no pair was read or the domain or use IP is empty, so callers must
                    // accept a null content.
                    if((arrayIP.size() == 0) || (arrayTTL.size() == 0) || (strDomain == null) || (strDomain.length() == 0) || (strUseIP == null) || (strUseIP.length() == 0)){
                        return null;
                    }else{
                        return new DnsCachedContent(url, strUseIP, nUseIP_TTL, arrayIP, arrayTTL,
                                strDomain, nCachedhitCnt,nLastIP_TTL);
                    }
                }

            }

            return null;
        }else{

            return null;
        }
    }

    /**
     * 加载域名IP
     *
     * @param listDomains 域名列表
     */
    public void cacheDomains(List<String> listDomains) {
        // 获取功能开关
        String funcList = _bx_SharedPreference_Util.getStringFromSharedPreference(mContext, "func_list", "1111");
        // A 0 at index 1 of the switch string disables lookups; every public lookup path opens
        // with this same check.
        String switchFlag = funcList.substring(1, 2);
        if (switchFlag != null && switchFlag.equals("0")) {
            return;
        }
        if (listDomains != null && listDomains.size() > 0) {
            for (String domain : listDomains) {
                String lower_domain=domain.toLowerCase();
                // Prefetch only: each lower-cased host gets a network fetch with hit count 0 and
                // an empty handler, skipping the cache check and the in-flight list.
                fetchDNS(lower_domain, 0, new DnsHandler() {
                    @Override
                    public void onReceive(String url, String ip, String status) {
                        // nothing to do...
                    }
                });
            }
        } else {
            LorasLogUtil.i(TAG, "cacheDomains: err,list is empty");
        }
    }

    /**
     * 通过域名获取IP
     * @param url 域名
     * @param timeout 超时
     * @param getIpHandler 接口
     */
    public void getIPbyHost(String url, long timeout, HttpDnsHandler getIpHandler) {
        // 获取功能开关
        final String funcList = _bx_SharedPreference_Util.getStringFromSharedPreference(mContext, "func_list", "1111");
        String switchFlag = funcList.substring(1, 2);
        if (switchFlag != null && switchFlag.equals("0")) {
            return;
        }
        // Count 2 lets isFirstAnswer grant exactly one of the timer, cache, in-flight, fetch,
        // refresh or exception paths; the second count is never taken down.
        final CountDownLatch latch = new CountDownLatch(2);

        final HttpDnsHandler httpHandler = getIpHandler;
        final String urlFinal = url;
        int nCachedhitCount = 0;
        LorasLogUtil.i(TAG, "getIPbyHost with HttpDnsHandler: url=" + url);

        try {
            final String urlTemp = url.toLowerCase();
            // Port, protocol and the lower-cased address together form the cache key used for the
            // lookup and for every hit or miss update below.
            final String port = mUtil.getURLPort(urlTemp);
            String protocol = mUtil.getURLProtocal(urlTemp);
            // 延时获取IP
            final Timer futureTimer = new Timer();
            TimerTask future = new TimerTask() {
                public void run() {
                    if (isFirstAnswer(latch)) {
                        String switchFlag = funcList.substring(1, 2);
                        if (switchFlag != null && switchFlag.equals("0")) {
                            return;
                        }
                        httpHandler.onReceive(urlFinal, null);
                        cryptoUtils.cachehitUpdate(mUtil
                                        .getCacheURLAddress(urlTemp, protocol,
                                                port),
                                0); // 更新缓存命中次数
                    }
                    futureTimer.cancel();
                }
            };
            futureTimer.schedule(future, timeout);

            byte[] buffer;
            Location loc = mUtil.getLocation();
            // The cache lookup takes the location truncated to whole degrees, for example 39.9 and
            // -116.4 become 39 and -116, or 0,0 when no location is known.
            if (loc != null) {
                buffer = cryptoUtils.getCachedIPByHost(
                        mUtil.getCacheURLAddress(urlTemp, protocol,
                                port), mUtil.getLocalAddress(),
                        (int) loc.getLatitude(),
                        (int) loc.getLongitude());
            } else {
                buffer = cryptoUtils.getCachedIPByHost(
                        mUtil.getCacheURLAddress(urlTemp, protocol,
                                port), mUtil.getLocalAddress(),
                        0, 0);
            }
            // The first five bytes are a status code and the rest is a payload. A buffer shorter
            // than five bytes throws, and the catch below answers null.
            String errCode = new String(buffer, 0, 5);
            LorasLogUtil.i(TAG, "getIPbyHost errorCode=" + errCode);

            // A cache hit answers with the whole payload after the code, not only the first IP as
            // the synchronous overload returns.
            if (errCode.equals("00000")) { //local cache host ip
                if (isFirstAnswer(latch)) {
                    httpHandler.onReceive(url, new String(buffer, 5,
                            buffer.length - 5));
                    cryptoUtils
                            .cachehitUpdate(
                                    mUtil.getCacheURLAddress(urlTemp,
                                            protocol, port), 1); // 更新缓存命中次数
                }
                futureTimer.cancel();
                return;
            }
            boolean isgetServerIPneedUpdate = false;
            if (errCode.equals("25007")) { //get local server ip need update
                isgetServerIPneedUpdate = true;
            }
            // Both codes carry the cached hit count as decimal text after the code, for example
            // 250063 gives 3; it travels with the fetch and any refresh.
            if (errCode.equals("25007") || errCode.equals("25006")) {   //get ip need update or ip expire
                nCachedhitCount = Integer.parseInt(new String(buffer, 5,
                        buffer.length - 5));
            }
            LorasLogUtil.i(TAG, "getIPbyHost update");

            Boolean isUrlGetting = false;
            // One fetch per host: if another lookup already holds urlTemp in the list, this one
            // answers null at once rather than waiting for that fetch.
            MapLock.writeLock().lock(); // 启用写锁
            for (int i = 0; i < GetingDomainsList.size(); i++) {
                if (GetingDomainsList.get(i).equals(urlTemp)) {
                    LorasLogUtil.i(TAG, "getIPbyHost other thread is getting URL Now just return url="
                            + urlTemp);
                    isUrlGetting = true;
                    break;
                }
            }
            if (isUrlGetting) {
                // The lock is released before the handler runs, so caller code never executes
                // while holding MapLock.
                MapLock.writeLock().unlock();
                if (isFirstAnswer(latch)) {
                    switchFlag = funcList.substring(1, 2);
                    if (switchFlag != null && switchFlag.equals("0")) {
                        return;
                    }
                    httpHandler.onReceive(urlTemp, null);
                    cryptoUtils
                            .cachehitUpdate(
                                    mUtil.getCacheURLAddress(urlTemp,
                                            protocol, port), 0); // 更新缓存命中次数
                }
                futureTimer.cancel();
                return;
            } else {
                LorasLogUtil.i(TAG, "getIPbyHost add=" + urlTemp);
                // The check and the add happen under one lock hold, so two threads cannot both
                // start a fetch; DnsFetchCallback removes the entry when the fetch answers.
                GetingDomainsList.add(urlTemp);
                MapLock.writeLock().unlock();
            }

            // 去请求网络IP
            fetchDNS(urlTemp, nCachedhitCount, new DnsFetchCallback(this, latch, funcList, urlTemp,
                    protocol, port, httpHandler, futureTimer, isgetServerIPneedUpdate, urlFinal,
                    nCachedhitCount));

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above, such as a short buffer or a bad hit count, answers null if
            // nothing answered yet. The timer is not cancelled here, so when it fires it finds the
            // latch already taken.
            if (isFirstAnswer(latch)) {
                LorasLogUtil.i(TAG, "getIPbyHost callback5:urlfinal=" + urlFinal);
                httpHandler.onReceive(urlFinal, null);
            }
        }
        LorasLogUtil.i(TAG, "getIPbyHost return:resultIP=" + (String)null);
    }

    /**
     * 返回对应域名的IP
     * @param url 域名
     */
    public String getIPbyHost(String url) {
        // 获取功能开关
        String funcList = _bx_SharedPreference_Util.getStringFromSharedPreference(mContext, "func_list", "1111");
        String switchFlag = funcList.substring(1, 2);
        if (switchFlag != null && switchFlag.equals("0")) {
            return null;
        }
        String resultIP = null;
        LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost : url=" + url);
        String urlTemp;
        try {
            String port;
            String protocol;
            byte[] buffer;
            // A null url is kept as null rather than failing on toLowerCase; the URL helpers then
            // decide whether the catch below ends the call.
            if(url == null){
                urlTemp = null;
            }else{
                urlTemp = url.toLowerCase();
            }
            port = mUtil.getURLPort(urlTemp);
            protocol = mUtil.getURLProtocal(urlTemp);
            Location loc = mUtil.getLocation();
            String cacheKey = mUtil.getCacheURLAddress(urlTemp, protocol,
                    port);

            if (loc != null) {
                buffer = cryptoUtils.getCachedIPByHost(cacheKey,
                        mUtil.getLocalAddress(), (int) loc.getLatitude(),
                        (int) loc.getLongitude());
            } else {
                buffer = cryptoUtils.getCachedIPByHost(cacheKey,
                        mUtil.getLocalAddress(), 0, 0);
            }
            LorasLogUtil.i("HTTPDNS_TEST", "getCachedIPByHost return: " + new String(buffer));

            String errCode = new String(buffer, 0, 5);
            LorasLogUtil.i("HTTPDNS_TEST", "getCachedIPByHost return errorCode: " + errCode);
            //获取缓存的IP
            if (errCode.equals("00000")) {
                // On a hit: optionally upload the parsed cache record, record the hit, and return
                // the first &-field, the in-use IP. For example, payload a&a&60%host%3%... returns
                // a.
                LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost from cache success : "
                        + new String(buffer, 5, buffer.length - 5));
                if (isCollectDnsData()) {
                    DnsCachedContent content = getCachedContent(url,
                            new String(buffer, 5, buffer.length - 5));
                    uploadThread.uploadDNSDataSetContent(content, mDeviceId,
                            funcList);
                    RealTimeThreadPool.getInstance().execute(uploadThread);
                }

                cryptoUtils.cachehitUpdate(
                        mUtil.getCacheURLAddress(urlTemp, protocol,
                                port), 1); // 更新缓存命中次数

                String IPTTL[] = new String(buffer, 5, buffer.length - 5)
                        .split("&");
                return IPTTL != null && IPTTL.length != 0 ? IPTTL[0] : null;
            }
            // From here the cache missed. A miss is recorded and, unless a fetch for the host is
            // already running, a background fetch is started; this path always returns null,
            // because resultIP is never set.
            LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost from cache result=" + new String(buffer));
            boolean isgetServerIPneedUpdate = false;
            final String urlFinal = url;
            LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost need to get from httpdns server: url ="
                    + url);
            cryptoUtils.cachehitUpdate(
                    mUtil.getCacheURLAddress(urlTemp, protocol,
                            port), 0); // 更新缓存命中次数
            LorasLogUtil.i("HTTPDNS_TEST", "cachehitupdate finished");
            if (errCode.equals("25007")) { // need update ip
                isgetServerIPneedUpdate = true;
            }

            // Codes 25006 and 25007 carry the cached hit count after the code; it is passed to
            // fetchDNS and to any later refresh.
            int nCachedhitCount = 0;
            if (errCode.equals("25007") || errCode.equals("25006")) { // need need refresh to get ip
                nCachedhitCount = Integer.parseInt(new String(buffer, 5,
                        buffer.length - 5));
            }
            final int finalCachedhitCount = nCachedhitCount;
            Boolean isUrlGetting = false;
            MapLock.writeLock().lock(); // 启用写锁
            for (int i = 0; i < GetingDomainsList.size(); i++) {
                if (GetingDomainsList.get(i).equals(urlTemp)) {
                    LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost other thread is getting URL Now just return url="
                            + urlTemp);
                    isUrlGetting = true;
                    break;
                }
            }
            // Another thread is already fetching this host, so return null without a second
            // request.
            if (isUrlGetting) {
                MapLock.writeLock().unlock();
                return resultIP;
            } else {
                LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost add this to URL updating list" + urlTemp);
                GetingDomainsList.add(urlTemp);
                MapLock.writeLock().unlock();
            }
            final boolean finalIsgetServerIPneedUpdate = isgetServerIPneedUpdate;

            // 直接请求网络
            fetchDNS(urlTemp, finalCachedhitCount, new DnsHandler() {
                public void onReceive(String url, String ip, String status) {
                    // Runs on the fetch thread. It removes the host from the in-flight list,
                    // uploads the fetched record when collection is on, and refreshes the servers
                    // on an exception or a stale list.
                    MapLock.writeLock().lock();
                    for (int i = 0; i < GetingDomainsList.size(); i++) {
                        if (GetingDomainsList.get(i) == url) {
                            LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost remove URL =" + url);
                            GetingDomainsList.remove(i);
                            break;
                        }
                    }
                    MapLock.writeLock().unlock();

                    //请求网络成功
                    if (ip != null && ip.length() != 0 && status != null && status.equals("http_success")) {
                        // The fetched ip string is handed to getCachedContent as a full
                        // %-separated record, the same format as a cache payload.
                        if (isCollectDnsData()) {
                            DnsCachedContent content = getCachedContent(urlFinal,
                                    ip);
                            uploadThread.uploadDNSDataSetContent(content,
                                    mDeviceId, funcList);
                            RealTimeThreadPool.getInstance().execute(
                                    uploadThread);
                        }

                    }

                    //接口请求IP失败，事实上IP拿不到，或者超时,或者缓存IP过期或者更新IP列表(更新列表主动请求 ip == null)
                    if (ip == null && status != null && status.equals("http_exception") || finalIsgetServerIPneedUpdate) {
                        // As in DnsFetchCallback, && binds before ||, so a stale server list
                        // triggers a refresh even after success. On an exception the refresh
                        // retries this host, and the retry's answer goes to innerHandler.
                        LorasLogUtil.i("HTTPDNS_TEST", "ip=%s" + ip + "finalIsServerIPneedUpdate=%d" + finalIsgetServerIPneedUpdate);
                        if (ip == null && status.equals("http_exception")) {
                            LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost ip == null with HTTP_EXCEPTION");
                            updateServerIPsInbackground(true,url,finalCachedhitCount,innerHandler);
                        } else {
                            LorasLogUtil.i(TAG, "getIPbyHost ip success but serverip need update: url = " + urlFinal + ", IP = " + " " + ip);
                            updateServerIPsInbackground(false,null,finalCachedhitCount,innerHandler);
                        }
                    }
                }

                // Receiver for the retried fetch: nobody waits on this call, so the result is
                // discarded.
                DnsHandler innerHandler = new DnsHandler() {
                    @Override
                    public void onReceive(String url, String ip, String status) {
                        //各种失败无需处理,直接请求后台更新并发送上传详单;
                    }
                };


            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        LorasLogUtil.i("HTTPDNS_TEST", "getIPbyHost return: " + resultIP);
        return resultIP;
    }

    // ***********************************私有方法
    /**
     * 获取默认的服务IP列表
     *
     * @return 服务IP列表
     */
    private List<String> getDefaultServerIp() {
        LorasLogUtil.i(TAG, "getDefaultServerIp: ");
        // Three default IPs followed by the first server domain, in a synchronized list.
        // getDNSServerHost uses its first entry when the cache holds no server IP.
        List<String> list = Collections.synchronizedList(new ArrayList<String>(SERVER_IP_COUNT));
        list.add(DEFAULT_DNS_SERVER_1);
        list.add(DEFAULT_DNS_SERVER_2);
        list.add(DEFAULT_DNS_SERVER_3);
        list.add(DNS_SERVER_DOMAIN_1);
        return list;
    }

    private void initCacheWithDefaultServerIps() {
        // Opens the native cache at the cache-dir path, then writes the default server entries
        // only if the file is absent, so an existing server list is kept.
        cryptoUtils.initHttpDNS(getCacheFilePath());

        if (!isServerIPFileExist()){
            httpDNSCache.saveIPPacks(DNS_SERVER, getDefaultServerIp(), null, "0", null);
        }
    }

    /**
     * 更新服务器的ip
     */
    final void updateServerIPsInbackground(boolean isUrlNeedAddToGetingList,String urlNeedAddToGetingList,
                                                 int cachedhitCountNeedAddToGetingList,DnsHandler callback) {
        // When isUrlNeedAddToGetingList is true, the given url is a host waiting on this refresh.
        // Once the server-list fetch answers, that host leaves the in-flight list and, on a
        // non-null IP, is fetched again with the saved hit count and callback.
        LorasLogUtil.i("HTTPDNS_TEST", "updateServerIPsInbackground start");
        final DnsHandler handler = callback;
        final boolean finalisUrlNeedAddToGetingList = isUrlNeedAddToGetingList;
        final String finalDnsServerIp = cryptoUtils.getDnsServerIp(0);
        final String urlNeedAddTogetingList =urlNeedAddToGetingList;
        final int finalCachedhitCountNeedAddToGetingList = cachedhitCountNeedAddToGetingList;
        // Passing DNS_SERVER as the address makes fetchDNS build the server-list request instead
        // of a host request.
        fetchDNS(DNS_SERVER, 0, new DnsHandler() {
            @Override
            public void onReceive(String url, String ip, String status) {
                MapLock.writeLock().lock();
                for (int i = 0; i < GetingDomainsList.size(); i++) {
                    if (GetingDomainsList.get(i) == urlNeedAddTogetingList
                            && finalisUrlNeedAddToGetingList) {
                        LorasLogUtil.i("HTTPDNS_TEST", "updateServerIPsInbackground and remove url from geting list: " + urlNeedAddTogetingList);
                        GetingDomainsList.remove(i);
                        break;
                    }
                }
                MapLock.writeLock().unlock();

                // A null answer while on the first domain switches to the second and repeats the
                // whole refresh once. A null answer while already on the second domain ends the
                // chain with no retry and no callback.
                if (ip != null) {
                    LorasLogUtil.i("HTTPDNS_TEST", "get ip success and then go to request url:  " + urlNeedAddTogetingList);
                    if (finalisUrlNeedAddToGetingList) {
                        fetchDNS(urlNeedAddTogetingList,
                                finalCachedhitCountNeedAddToGetingList, handler);
                    }
                } else if (DNS_SERVER.equals(DNS_SERVER_DOMAIN_1)) {
                    LorasLogUtil.i("HTTPDNS_TEST", "get ip fail and then use server:  "
                            + DNS_SERVER_DOMAIN_2);
                    // The switch is static and never reset, so all later server-list fetches go to
                    // the second domain.
                    DNS_SERVER = DNS_SERVER_DOMAIN_2;

                    updateServerIPsInbackground(
                            finalisUrlNeedAddToGetingList,
                            urlNeedAddTogetingList,
                            finalCachedhitCountNeedAddToGetingList,
                            handler);
                }
            }
        });

    }

    /**
     * 获取缓存文件存储的路径
     *
     * @return 缓存文件存储的路径
     */
    private String getCacheFilePath() {
        LorasLogUtil.i("HTTPDNS_TEST", "getCacheFilePath: ");
        // Same file that isServerIPFileExist checks; both must keep building the same path.
        File cacheDir = mContext.getCacheDir();
        File httpDnsCache = new File(cacheDir, "jdjr_dns");
        return httpDnsCache.getAbsolutePath();
    }

    /**
     * 请求服务器IP缓存
     *
     * @param urlAddress
     */
    final void fetchDNS(String urlAddress, int nCachedhitCount, DnsHandler callback
    ) {
        // Two request shapes. For DNS_SERVER it is a plain http request on port 80 to the cached
        // server IP at serverIPindex, asking for the server list. For any other host, HttpDNSUtils
        // builds the URL against getDNSServerHost with the hit count. Either way a FetchThread on
        // the shared pool reports to callback.
        LorasLogUtil.i("HTTPDNS_TEST", "fetchDNS:  urlAddress=" + urlAddress);
        String port = null;
        String protocol = null;
        String url = null;
        if (urlAddress != null && urlAddress.equals(DNS_SERVER)) {
            LorasLogUtil.i("HTTPDNS_TEST", "fetchDNS:  get server ip ");
            port = "80";
            protocol = "http";

            String dnsServerIpStr = cryptoUtils.getDnsServerIp(serverIPindex);

            if (dnsServerIpStr == null) {
                // With no cached server IP, the request goes to the server domain name itself.
                dnsServerIpStr = DNS_SERVER;
            }
            url = String.format(urlFormat, dnsServerIpStr, DNS_SERVER,
                    mUtil.getLocalAddress(), cryptoUtils.GetLibVersion());
            LorasLogUtil.i("HTTPDNS_TEST", "fetchDNS get server ip  url = " + url);
        } else {
            url = mUtil.parseURLAddress(urlAddress, getDNSServerHost(),
                    nCachedhitCount, cryptoUtils.GetLibVersion());
            port = mUtil.getURLPort(urlAddress);
            protocol = mUtil.getURLProtocal(urlAddress);
        }
        FetchThread fetchServerIPThread = new FetchThread(mContext, callback,

                urlAddress, port, protocol, url);
        RealTimeThreadPool.getInstance().execute(fetchServerIPThread);
        LorasLogUtil.i("HTTPDNS_TEST", "fetchDNS SUCCESS");
    }


    private boolean isServerIPFileExist() {
        File cacheDir = mContext.getCacheDir();
        File httpDnsCache = new File(cacheDir, "jdjr_dns");
        // Only existence is checked, so any file at this path counts as initialised.
        if (httpDnsCache.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取httpdns server地址
     * @return url地址
     */
    private String getDNSServerHost() {
        LorasLogUtil.i("HTTPDNS_TEST", "getDNSServerHost: ");
        // Index 0 of the cached server IPs; a null or empty value falls back to
        // DEFAULT_DNS_SERVER_1, the first default entry.
        String serverIP = cryptoUtils.getDnsServerIp(0);
        if (!(serverIP == null || serverIP.length() == 0)) {
            LorasLogUtil.i("HTTPDNS_TEST", "getDNSServerHost: =" + serverIP);
        } else {
            List<String> defaultServer = getDefaultServerIp();
            serverIP = defaultServer.get(0);
        }
        return serverIP;
    }


    public boolean isCollectDnsData() {
        // 获取功能开关
        boolean isWifiState = false;
        String funcList = _bx_SharedPreference_Util.getStringFromSharedPreference(mContext, "func_list", "1111");

        // Reads index 0 and index 3 of the switch; a switch string shorter than four characters
        // makes substring throw.
        String dns_setting = funcList.substring(0, 1);
        String wifi_setting = funcList.substring(3, 4);
        boolean dns = false;
        boolean wifi = false;
        if (dns_setting != null && dns_setting.equals("0")) {
            dns = true;
        } else if (dns_setting != null && dns_setting.equals("1")) {
            dns = false;
        }
        if (wifi_setting != null && wifi_setting.equals("1")) {
            wifi = true;
        } else if (wifi_setting != null && wifi_setting.equals("0")) {
            wifi = false;
        }

        LorasLogUtil.i(TAG, "isCollectDnsData() --> funcList = " + funcList);

        // Traced: the default 1111 gives dns=false and wifi=true, so the result is true whatever
        // the Wi-Fi state. 0 at index 0 with 1 at index 3 needs Wi-Fi enabled. 0 at index 3 always
        // gives false.
        if (wifi) {
            if (dns) {
                WifiManager wifiManager = (WifiManager) mContext
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        isWifiState = true;
                    }
                }
            } else {
                isWifiState = true;
            }
        }
        return isWifiState;
    }

    /**
     * 缓存域名的对外接口，需要实现此接口后传入获取IP地址失败，超时或者成功的结果
     *
     */
    public interface HttpDnsHandler {
        /**
         * ip is null for a time-out, a fetch already in flight, a failed fetch or an exception. On
         * a cache hit it is the full cache payload.
         */
        void onReceive(String url, String ip);
    }

    /**
     * 缓存域名的内部接口
     *
     */
    public interface DnsHandler {
        /**
         * Callbacks compare status with http_success and http_exception, and use url, the fetched
         * address, to clear the in-flight list.
         */
        void onReceive(String url, String ip, String status);
    }

}
