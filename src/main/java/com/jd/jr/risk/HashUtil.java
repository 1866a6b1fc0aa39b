/*
 * Hashes a byte array to an int by XORing each byte in and multiplying by 16777619, then mixing
 * with shifts; null input gives 0.
 */
package com.jd.jr.risk;

public class HashUtil {

    public static int FNVHash1(byte[] data){

        int hash = (int) 2166136261L;

        if (null != data) {
            for (byte b : data) {
                // Bytes are sign-extended, so 0x80 is XORed in as -128.
                hash = (hash ^ b) * 16777619;
            }
            hash = hash + (hash << 13);
            hash = hash ^ (hash >> 7);
            hash = hash + (hash << 3);
            hash = hash ^ (hash >> 17);
            hash = hash + (hash << 5);
        } else {
            hash = 0;
        }
        return hash;

    }
}
