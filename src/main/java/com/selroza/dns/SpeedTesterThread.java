/*
 * Runs one speed test for one address on its own thread, records the address and its time as an
 * IPPack in the shared packList, then counts down the shared latch, always after adding to the
 * list.
 */
package com.selroza.dns;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SpeedTesterThread extends Thread {

    private java.util.concurrent.CountDownLatch latch;
    private String protocal;
    private String ipAddress;
    private String port;
    private String host;
    List<IPPack> packList;

    /**
     * Argument order differs from field order: port and host come before ipAddress.
     */
    public SpeedTesterThread(java.util.concurrent.CountDownLatch latch, String protocal, String port, String host, String ipAddress, List<IPPack> packList) {

        this.latch = latch;
        this.protocal = protocal;
        this.ipAddress = ipAddress;
        this.port = port;
        this.packList = packList;
        this.host = host;

    }

    public void run()
    {

        int rtt = 0;

        // A protocol of exactly "http" runs the HTTP test, any other value containing "https" runs
        // HTTPS, and anything else, null included, records an rtt of 0.
        if(protocal != null && protocal.equals("http"))
        {
            SpeedTester tester = new SpeedTester();
            rtt = tester.httpSpeedTest(ipAddress, port, host);
        }
        else if(protocal != null && protocal.contains("https"))
        {
            SpeedTester tester = new SpeedTester();
            rtt = tester.httpsSpeedTest(ipAddress, port, host);
        }

        IPPack pack = new IPPack(ipAddress, rtt);
        packList.add(pack);

        latch.countDown();

    }
}
