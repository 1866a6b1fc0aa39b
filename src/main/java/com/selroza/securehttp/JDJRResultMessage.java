/*
 * Pairs raw result bytes with a status code string, both fixed at construction and returned as is;
 * the byte array is stored without a copy.
 */
package com.selroza.securehttp;

/**
 * A result and its 5-character code ("00000" for success).
 */
public class JDJRResultMessage {
    private byte[] mResult;
    private String mErrorCode;

    public JDJRResultMessage(byte[] result, String errorCode) {
        mResult = result;
        mErrorCode = errorCode;
    }

    public byte[] getResult() {
        return mResult;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
