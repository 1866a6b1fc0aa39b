/*
 * Static helpers that split a response buffer into a 5-byte status prefix and the payload after
 * it, make random alphanumeric strings and ints, turn hex text into bytes, and read the device's
 * current IPv4 address from the active mobile or Wi-Fi connection. The methods share no state, and
 * each one works on its own.
 */
package com.selroza.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class JDJRSecureUtils {
    /**
     * 获取报错码
     */
    public static byte[] getErrorCode(byte[] data){
        // Assumes data holds at least 5 bytes. A shorter array makes arraycopy throw.
        byte[] byteErr = new byte[5];
        System.arraycopy(data, 0, byteErr, 0, 5);
        return byteErr;
    }

    /**
     * 获取返回数据
     */
    public static byte[] getRetData(byte[] data){
        // Exactly 5 bytes yields an empty payload. Fewer than 5 gives a negative size, and the
        // allocation throws.
        byte[] pdata = new byte[data.length - 5];
        System.arraycopy(data, 5, pdata, 0, data.length - 5);
        return pdata;
    }

    /**
     * 生成随机字符串
     */
    public static String getRandomString(int length){
        StringBuffer buffer = new StringBuffer();
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int range = base.length();
        for (int i = 0; i < length; i++) {
            // Using range-1 keeps the rounded index within 0..61 for the 62-character base. A
            // length of zero or less returns an empty string.
            int number = (int)Math.round(Math.random() * (range-1));
            buffer.append(base.charAt(number));
        }
        return buffer.toString();
    }

    /**
     * 返回随机数
     */
    public static int getRandomInt(int num){
        // For a positive num the result lies in 0..num-1. A num of 0 always gives 0.
        return (int)(Math.random() * num);
    }

    /**
     * 转byte（工具方法）
     */
    public static byte charToByte(char c){
        // Any character outside 0-9 and A-F maps to -1. hexStringToBytes uppercases first, so
        // lowercase hex still converts.
        return (byte)"0123456789ABCDEF".indexOf(c);
    }

    /**
     * 转byte(hex工具方法)
     */
    public static byte[] hexStringToBytes(String string){
        if(string == null || string.equals(""))
            return null;
        string = string.toUpperCase();
        int len = (string.length()) / 2;
        char[] chars = string.toCharArray();
        byte[] bytes = new byte[len];
        for(int i = 0 ; i < len ; i++){
            int pos = i * 2;
            // For example, "1F" gives '1'->1 and 'F'->15, then (1<<4)|15 = 31. With odd-length
            // input the last character is dropped, because len = length/2.
            bytes[i] = (byte)(charToByte(chars[pos]) << 4 | charToByte(chars[pos + 1]));
        }
        return bytes;
    }

    private static String intToIp(int address) {
        int part1 = address & 0xFF;
        int part2 = ((address >> 8) & 0xFF);
        int part3 = ((address >> 16) & 0xFF);
        int part4 = ((address >> 24) & 0xFF);

        return part1 + "." + part2 + "." + part3 + "." + part4;
    }

//    获取本地IP地址
    public static String getLocalAddress(Context conent) {
        //获取网络连接服务
        ConnectivityManager connectivityManager = (ConnectivityManager) conent.getSystemService(Context.CONNECTIVITY_SERVICE);
        //判断网络是否已连接
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // Returns null when there is no active network or it is not connected.
        if(activeInfo == null || !activeInfo.isConnected()){
            return null;
        }

        if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                // Returns the first non-loopback IPv4 address found on any interface. That
                // interface need not be the cellular one.
                for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
                ex.printStackTrace();
            }
        } else if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI){
            WifiManager wifiManager = (WifiManager) conent.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            return intToIp(wifiinfo.getIpAddress());
        }
        // Other network types return null. So does a mobile connection with no match or a
        // SocketException.
        return null;
    }
}
