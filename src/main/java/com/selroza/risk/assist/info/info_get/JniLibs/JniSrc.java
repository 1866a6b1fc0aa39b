/*
 * Loads the native JniSrc library once, when the class is first used; stringFromJNI is implemented
 * there.
 */
package com.selroza.risk.assist.info.info_get.JniLibs;

/**
 * The native signer of the living-analysis payloads.
 */
public class JniSrc {

    static {
        // Throws UnsatisfiedLinkError when the library cannot be loaded, and the class then cannot
        // be used.
        System.loadLibrary("JniSrc");
    }

    /**
     * Returns "data|visa": the data to send and its signature.
     */
    public static native String stringFromJNI(String data);
}
