/*
 * Runs one request for the degrade flags. It builds a JSON description of the device and app,
 * frames and encrypts it with CollectionMsgUtils, Base64-encodes the envelope and posts it through
 * HttpHandler as a REQUEST_DEGRADE_INFO request. The reply is checked by verifyServerData, which
 * also stores the function list, and the reply's leading timestamp is then tested for age. All
 * collaborators are created in the constructor from the given Context.
 */
package com.selroza.datacollector;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import org.json.JSONObject;

/**
 * class :  SDKRequestDegradeThread
 * description ： 处理降级标志位更新逻辑
 */
public class SDKRequestDegradeThread implements Runnable {
    private static final String TAG = "SDKRequestDegradeThread";

    private String mDeviceId = null;
    private HttpHandler mHttpHandler;
    private DeviceInfo mDeviceInfo;
    private CollectionMsgUtils mUtils;
    private String mFuncList;

    /**
     * method : SDKRequestDegradeThread
     * @param context
     */
    public SDKRequestDegradeThread(Context context, String deviceId, String funclist){
        mDeviceId = deviceId;
        mDeviceInfo = new DeviceInfo(context);
        mHttpHandler = new HttpHandler();
        mUtils = new CollectionMsgUtils(context);
        mFuncList = funclist;
    }

    @Override
    public void run() {
        updateRequestDegradeSign();
    }

    /**
     * method : updateRequestDegradeSign
     * description: 降级标志位请求
     */
    private void updateRequestDegradeSign(){
        JSONObject uploadInfo = new JSONObject();

        // The arguments pair each key with its value. sdk_version carries the Android release
        // string, while func_list and app_device_id come from the constructor arguments.
        DeviceInfo.composeJson(uploadInfo,
                "sdk_version", Build.VERSION.RELEASE,
                "app_info", mDeviceInfo.getAppPackageName(),
                "app_version", mDeviceInfo.getAppVersionName(),
                "device_id", mDeviceInfo.getDeviceID(),
                "device_type", mDeviceInfo.getDeviceType(),
                "os_type",mDeviceInfo.getOS(),
                "os_info", mDeviceInfo.getOSVersion(),
                "position", mDeviceInfo.getDeviceLocation(),
                "func_list", mFuncList,
                "app_device_id", mDeviceId
        );

        //step0: get timeStamp
        String currTime = mUtils.getCurrentTime();

        //step1: generate crypto message
        byte [] resultByte = mUtils.generateCryptoMsg(currTime, uploadInfo.toString());

        /**
         * 解析加密消息结果，加密失败则不处理
         */
        byte [] resultCode = new byte[5];
        // The envelope is copied out only when the five-byte status reads "00000"; otherwise
        // nothing is sent.
        byte [] cryptoMsg = new byte[resultByte.length - 5];
        System.arraycopy(resultByte, 0, resultCode, 0, 5);
        if (new String(resultCode).equals("00000")){
            System.arraycopy(resultByte, 5, cryptoMsg, 0, resultByte.length - 5);

            //对加密消息进行base64编码
            String uploadString = Base64.encodeToString(cryptoMsg, Base64.NO_WRAP);
            try {
                LorasLogUtil.i(TAG, "updateRequestDegradeSign() -- sendHttpRequest");
                String serverResp = mHttpHandler.sendHttpRequest(uploadString, HttpHandler.RequestType.REQUEST_DEGRADE_INFO);

                LorasLogUtil.i(TAG, "serverResp = " + serverResp);
                if ( null != serverResp ) {
                    String verifiedResp = mUtils.verifyServerData(serverResp);
                    LorasLogUtil.i(TAG, "verifiedResp = " + verifiedResp);
                    if( verifiedResp != null && verifiedResp.length()>0){
                        // The verified payload begins with the 17-digit server timestamp in the
                        // getCurrentTime format. A stale stamp is only logged, and the function
                        // list stored by verifyServerData is kept either way. A payload shorter
                        // than 17 characters throws, and the catch below ends the run quietly.
                        String timeStamp = verifiedResp.substring(0,17);
                        if (mUtils.isOvertime20min(timeStamp)){
                           LorasLogUtil.i(TAG, "TIME FAILED");
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

}
