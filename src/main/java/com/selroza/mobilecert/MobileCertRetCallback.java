/*
 * Single-method callback through which MobileCertManager delivers a JDJRResultMessage;
 * MobileCertManager ignores the String it returns.
 */
package com.selroza.mobilecert;

import com.selroza.securehttp.JDJRResultMessage;

/**
 * Result of a mobile-cert call: its error code ("00000" for success) and data.
 */
public interface MobileCertRetCallback {
    String getMobileCertResultMessage(JDJRResultMessage result);
}
