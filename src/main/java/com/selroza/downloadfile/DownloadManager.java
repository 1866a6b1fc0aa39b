/*
 * Wraps DownloadEngine so callers get a simpler DownloadObserver callback. Each requestFile call
 * installs an engine observer that maps the response's download phase to
 * DownloadObserver.DownloadState and reports success only when the response state is OK, along
 * with the response's percent.
 */
package com.selroza.downloadfile;

import android.content.Context;

public class DownloadManager {
    private Context mContext;

    private DownloadEngine engine;

    public DownloadManager(Context context) {
        mContext = context;
        engine = new DownloadEngine(mContext);

    }

    public void requestFile(String url, String fullPath, final DownloadObserver observer) {
        if (engine != null)
            engine.requestFile(url, fullPath, new DownloadEngine.FileObserver() {
                // Held per request, starting at START; it keeps its previous value when the
                // response's download state matches none of START, ING or END.
                private DownloadObserver.DownloadState state = DownloadObserver.DownloadState.START;
                @Override
                public void done(String url, FileResponse response) {
                    if (observer != null) {

                        if (response.getDownloadState() == FileResponse.DownloadState.START) {
                            state = DownloadObserver.DownloadState.START;
                        } else if (response.getDownloadState() == FileResponse.DownloadState.ING) {
                            state = DownloadObserver.DownloadState.ING;
                        } else if (response.getDownloadState() == FileResponse.DownloadState.END) {
                            state = DownloadObserver.DownloadState.END;
                        }

                        if (response.getResponseState() == FileResponse.State.OK) {
                            observer.done(true, response.getDownloadPercent(), state);
                        } else {
                            observer.done(false, response.getDownloadPercent(), state);
                        }
                    }
                }
            });
    }

}
