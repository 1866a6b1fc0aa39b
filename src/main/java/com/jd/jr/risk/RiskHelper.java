/*
 * Wraps a native library named Risk behind a lazily created singleton. The private constructor
 * tries to load the library and clears the static loadError flag if the load succeeds. Each public
 * wrapper checks that flag first, then calls its native method and catches and logs any Throwable.
 * checkNDK_JAVA and checkRisk report failure with error-code strings, while the four encrypt and
 * key wrappers return null. loadError reads true until getInstance has built the instance and the
 * load has succeeded.
 */
package com.jd.jr.risk;

import com.jd.jr.risk.util._bx_Log_Util;

public class RiskHelper  extends _bx_Log_Util {


    public static String ERROR_NDK_LOAD_ERROR = "ERROR_NDK_LOAD_ERROR";
    public static String ERROR_NDK_METHOD_ERROR = "ERROR_NDK_METHOD_ERROR";

    private static RiskHelper instance;
    /**
     * Starts true, so the wrappers refuse native calls until the constructor's load succeeds;
     * nothing sets it back to true afterwards.
     */
    public static boolean loadError = true;

    @Override
    protected String getTAG() {
        return "----- RISK NDK -----";
    }

    private RiskHelper(){
        // Throwable is caught because a failed library load raises UnsatisfiedLinkError, which is
        // an Error rather than an Exception.
        try {
            //加载库
            System.loadLibrary("Risk");
            LOGE("------------ NDK_LOAD_SUCCESS -----------",LOG_LEVEL_RELEASE);
            loadError = false;
        }catch (Throwable e){
            //加载so库时报错
            LOGE(ERROR_NDK_LOAD_ERROR,LOG_LEVEL_RELEASE);
            e.printStackTrace();
        }

    }
    /**
     * Synchronized so that concurrent first calls build only one instance and attempt the library
     * load only once.
     */
    public static synchronized RiskHelper getInstance(){
        if (instance == null){
            instance = new RiskHelper();
        }
        return instance;
    }
    public String checkNDK_JAVA(){
        if (loadError){
            return ERROR_NDK_LOAD_ERROR;
        }else {
            try {
                // Catching Throwable also covers an UnsatisfiedLinkError raised when the library
                // loaded but lacks this native method.
                return checkNDK("0x5B9A8O1X6U2N9P9L3");
            }catch (Throwable e){
                LOGE(ERROR_NDK_METHOD_ERROR,LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }
            // Reached only if the native call threw, so callers can tell a load failure from a
            // call failure by which code comes back.
            return ERROR_NDK_METHOD_ERROR;
        }
    }
    public String checkRisk(String data){
        if (loadError){
            return ERROR_NDK_LOAD_ERROR;
        }else {
            try {
                return check(data);

            }catch (Throwable e){
                LOGE("checkRisk error",LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }
            return ERROR_NDK_METHOD_ERROR;
        }
    }
    public String encryptOrderDataRisk(String data,String key,String hash,String sdkToken,String rsaPublicKey){
        // Unlike the check methods, these wrappers return null both when the library failed to
        // load and when the native call threw, so callers cannot tell the two cases apart.
        if (!loadError){
            try {
                return encryptOrderData(data,key,hash,sdkToken,rsaPublicKey);
            }catch (Throwable e){
                LOGE("encryptOrderDataRisk error",LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }

        }
        return null;
    }
    public String encryptDeviceDataRisk(String data,String key){
        if (!loadError){
            try {
                return encryptDeviceData(data,key);
            }catch (Throwable e){
                LOGE("encryptDeviceDataRisk error",LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }

        }
        return null;
    }
    public String SaveSecretKeyRisk(String sdkToken,String data){
        if (!loadError){
            try {
                return SaveSecretKey(sdkToken,data);
            }catch (Throwable e){
                LOGE("SaveSecretKeyRisk error",LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }
        }
        return null;
    }
    public String solution4UnsavedRisk(String key){
        if (!loadError){
            try {
                return solution4Unsaved(key);
            }catch (Throwable e){
                LOGE("solution4UnsavedRisk error",LOG_LEVEL_RELEASE);
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Implemented in the Risk library; calling these directly skips the loadError guard and the
     * Throwable handling.
     */
    public native String check(String data);
    public native String checkNDK(String data);
    public native String encryptOrderData(String data,String key,String hash,String sdkToken,String rsaPublicKey);
    public native String encryptDeviceData(String data,String key);
    public native String SaveSecretKey(String sdkToken,String data);
    public native String solution4Unsaved(String key);
}
