/*
 * Entry point for uploads: it keeps the context given at construction and gives each request a new
 * UploaderEngine, so no two uploads share engine state.
 */
package com.selroza.uploadfile.engine;

import android.content.Context;

public class UploaderManager {
    private Context mContext;

    public UploaderManager(Context context) {
        mContext = context;
    }

    /**
     * Posts the file to url off the caller's thread. Each call gets its own engine, which keeps
     * the observer of its upload.
     */
    public void uploadFile(String file, String url, UploaderObserver observer) {
        new UploaderEngine(mContext).upload(file, url, observer);
    }
}
