/*
 * Runnable that builds device info with DataCollectManager.initData(context, true) and hands it to
 * the stored callback with error code 0, on whatever thread runs it.
 */
package com.selroza.risk.assist.info.info_get;

import android.content.Context;

import com.selroza.risk.assist.info.info_get.InfoGetModel.DeviceInfo;

final class DataCollectInitTask implements Runnable {
    final Context context;
    final DataCollectManager.InitDataSyncCallback callback;

    DataCollectInitTask(Context context, DataCollectManager.InitDataSyncCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DeviceInfo deviceInfo = DataCollectManager.initData(context, true);
        callback.onFinish(0, deviceInfo);
    }
}
