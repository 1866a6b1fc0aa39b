/*
 * Builds one JSON report of device facts plus a DNS cache record, encrypts it with
 * CollectionMsgUtils, Base64-encodes the bytes after the 5-character status and posts them through
 * HttpHandler, then checks the server's reply. uploadDNSDataSetContent must be called before run,
 * and a run with no content set returns without doing anything. The fields are plain instance
 * fields, so when one instance is set on one thread and run on another, the caller must order
 * those calls.
 */
package com.selroza.datacollector;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.selroza.dns.DnsCachedContent;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import org.json.JSONObject;

/**
 * class :  UploadDNSDataThread
 * description : uploads an HTTP DNS cache record, as SDKRequestDegradeThread does the degrade request
 */
public class UploadDNSDataThread implements Runnable {
    private static final String TAG = "UploadDNSDataThread";

    private HttpHandler mHttpHandler;
    private DeviceInfo mDeviceInfo;
    private CollectionMsgUtils mUtils;
    private DnsCachedContent mContent;
    private String mDeviceId;
    private String mFuncList;

    public UploadDNSDataThread(Context context) {
        mDeviceInfo = new DeviceInfo(context);
        mHttpHandler = new HttpHandler();
        mUtils = new CollectionMsgUtils(context);
    }

    /** Sets the record that the next run uploads. */
    public void uploadDNSDataSetContent(DnsCachedContent content, String deviceId, String funcList) {
        mContent = content;
        mDeviceId = deviceId;
        mFuncList = funcList;
    }

    @Override
    public void run() {
        // The field is read once, so the null check and every content field read below refer to
        // the same record.
        DnsCachedContent content = mContent;
        if (content == null) {
            return;
        }
        JSONObject uploadInfo = new JSONObject();
        // Numbers are turned into strings first because composeJson takes only strings; a null
        // getter result, such as a missing location, drops that key.
        DeviceInfo.composeJson(uploadInfo,
                "sdk_version", Build.VERSION.RELEASE,
                "app_info", mDeviceInfo.getAppPackageName(),
                "app_version", mDeviceInfo.getAppVersionName(),
                "device_id", mDeviceInfo.getDeviceID(),
                "device_type", mDeviceInfo.getDeviceType(),
                "os_type", mDeviceInfo.getOS(),
                "os_info", mDeviceInfo.getOSVersion(),
                "position", mDeviceInfo.getDeviceLocation(),
                "func_list", mFuncList,
                "app_device_id", mDeviceId,
                "url", content.url,
                "domain", content.domain,
                "use_ip", content.useIp,
                "use_ttl", String.valueOf(content.useTtl),
                "ip_list", content.ips.toString(),
                "ttl_list", content.ttls.toString(),
                "hit_count", String.valueOf(content.hitCount),
                "last_ttl", String.valueOf(content.lastTtl)
        );

        String currTime = mUtils.getCurrentTime();
        // The result starts with a 5-character status code, followed by the encrypted message.
        byte[] resultByte = mUtils.generateCryptoMsg(currTime, uploadInfo.toString());

        // 加密失败则不上传
        if (new String(resultByte, 0, 5).equals("00000")) {
            // Offset 5 and length minus 5 skip the status prefix, so only the encrypted bytes are
            // encoded, on one line because of NO_WRAP.
            String uploadString = Base64.encodeToString(resultByte, 5, resultByte.length - 5, Base64.NO_WRAP);
            LorasLogUtil.i(TAG, "run() -- sendHttpRequest");
            String serverResp = mHttpHandler.sendHttpRequest(uploadString, HttpHandler.RequestType.UPLOAD_INFO);
            String verifiedResp = mUtils.verifyServerData(serverResp);
            LorasLogUtil.i(TAG, "verifiedResp = " + verifiedResp);
            // The first 17 characters of the verified reply go to isOvertime20min; a true result
            // is only logged and does not trigger a retry.
            if (verifiedResp.length() > 0 && mUtils.isOvertime20min(verifiedResp.substring(0, 17))) {
                LorasLogUtil.i(TAG, "TIME FAILED");
            }
        }
    }
}
