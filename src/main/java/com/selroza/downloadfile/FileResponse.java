/*
 * A mutable report that DownloadEngine fills for its FileObserver: the outcome as a State, the
 * phase as a DownloadState, the HTTP response code and the count of bytes downloaded so far.
 */
package com.selroza.downloadfile;

/**
 * What DownloadEngine reports to its FileObserver about one download.
 */
public class FileResponse {

    /**
     * DownloadEngine reads ordinal 1 as a passed signature check, so PDF_SIGN_FAILED and
     * PDF_HASH_FAILED stay off it.
     */
    public enum State {
        OK,
        BAD_URL,
        IO_ERROR,
        REQUEST_FAILED,
        TIME_OUT,
        PDF_VERIFY_FAILED,
        PDF_SIGN_FAILED,
        PDF_HASH_FAILED,
    }

    public enum DownloadState {
        START,
        ING,
        END,
    }

    /**
     * Null until setResponseState is called, so a reader that comes earlier gets null.
     */
    private State mResponseState;
    private DownloadState mDownloadState;
    /**
     * The int fields start at zero until their setters are called.
     */
    private int mResponseCode;
    private int mDownloadedSize;

    public State getResponseState() {
        return mResponseState;
    }

    public void setResponseState(State state) {
        mResponseState = state;
    }

    public DownloadState getDownloadState() {
        return mDownloadState;
    }

    public void setDownloadState(DownloadState state) {
        mDownloadState = state;
    }

    public void setResponseCode(int code) {
        mResponseCode = code;
    }

    public void setDownloadedSize(int size) {
        mDownloadedSize = size;
    }

    /**
     * The engine learns no total size, so the progress it reports is the running total of bytes
     * written.
     */
    public int getDownloadPercent() {
        return mDownloadedSize;
    }
}
