/*
 * Keeps one eagerly created shared instance whose device-info and cell-info accessors return null
 * on every call, so callers get no data from either method.
 */
package com.selroza.risk.assist.info.info_get;

import com.selroza.risk.assist.info.info_get.InfoGetModel.CellInfo;
import com.selroza.risk.assist.info.info_get.InfoGetModel.DeviceInfo;

public class BiometricInfoManager {

    private static BiometricInfoManager mInstance = new BiometricInfoManager();

    private BiometricInfoManager() {
    }

    public static BiometricInfoManager  getInstance() {
        return mInstance;
    }

    public synchronized DeviceInfo getDeviceInfo()
    {
        return null;
    }

    public CellInfo getCellInfo()
    {
        return null;
    }

}
