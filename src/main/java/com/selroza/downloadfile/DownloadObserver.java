/*
 * Callback carrying download success, percent and phase.
 */
package com.selroza.downloadfile;

public interface DownloadObserver {

    enum DownloadState{
        START,
        ING,
        END,
    }
    
    public void done(boolean isSuccess,int distingPercent,DownloadState state);

}
