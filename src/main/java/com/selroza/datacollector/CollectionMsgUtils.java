/*
 * Frames, encrypts and verifies the messages exchanged with the collection server, all against the
 * one embedded certificate string. A caller first takes a 17-digit timestamp from getCurrentTime
 * and passes it with the JSON content to generateCryptoMsg. The reply goes through
 * verifyServerData, whose returned payload starts with a timestamp that isOvertime20min can check
 * for age. The Context given at construction serves both the CryptoUtils instance and the
 * shared-preference write of the function list.
 */
package com.selroza.datacollector;

import android.content.Context;

import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.talrinor.platform.CryptoUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CollectionMsgUtils {

    private static final String TAG = "CollectionUtils";
    private static final int SHA256_NID = 672;
    private Context mContext = null;
    private CryptoUtils mCryptoUtils = null;
    private final int MINUTE = 36000;

    /**
     * Base64 certificate text used both to check server signatures (as bytes) and to build
     * outgoing envelopes (as a string).
     */
    private String mCertData = "MIIEhzCCA2+gAwIBAgIUb9PENTGiiBPWjL8R43mOe8tiG1swDQYJKoZIhvcNAQEFBQAwXjEYMBYGA1UEAwwPV2FuZ1lpbiBVc2VyIENBMR8wHQYDVQQLDBZXYW5nWWluIFNlY3VyaXR5Q2VudGVyMRQwEgYDVQQKDAtXYW5nWWluLmNvbTELMAkGA1UEBhMCQ04wHhcNMTcwNzI2MDIzODA0WhcNMTgwNzI2MDIzODA0WjBjMQswCQYDVQQLDAJqcjELMAkGA1UECgwCamQxJDAiBgkqhkiG9w0BCQEWFXd5d2FuZ3RpZWNoZW5nQGpkLmNvbTEhMB8GA1UEAwwYQUtTKFBVQkxJQykoQUtTMDAwMDBBS1MpMIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA4YeUWdrlIHTum9Pi/NdRcg981sfYWLeRwfpB5pIpqjc5UXvYn4i2RdeeYX965xmifxxtK8rqCrhg8fgrJfuykMxiBWlPg4fdjndAC1LuDmdQUGnQiytBpqGLfRNCbUobz61BDNB1m6mzr/QzpdmGz/zf28ml/cKhHVHOsSyzWA4Rfpxrt5lQ7uX5ixZ9gtc7bnJzEZm1EMHgP++Svfg9mXvDU/sDaoaaDBVD78BPeLT7wdX3GGFz8tO1okFz3uykd1prEYIzABG2Kw9VSFeqjcFxTne4fP7yvNO5zwmjzGD4vvHKUUOudzTFOA/xWaWNgpzzWXx+Ly1T6zdq/RCu3QIBA6OCATgwggE0MAkGA1UdEwQCMAAwCwYDVR0PBAQDAgTwMGwGA1UdLgRlMGMwYaBfoF2GW2h0dHA6Ly90b3BjYS5kLmNoaW5hYmFuay5jb20uY24vcHVibGljL2l0cnVzY3JsP0NBPTFFRTQ1QjcxNkQwOUE0OTI4MkIxMzQ2QTJDQzNDNjI3MzExMzgwRUIwbAYDVR0fBGUwYzBhoF+gXYZbaHR0cDovL3RvcGNhLmQuY2hpbmFiYW5rLmNvbS5jbi9wdWJsaWMvaXRydXNjcmw/Q0E9MUVFNDVCNzE2RDA5QTQ5MjgyQjEzNDZBMkNDM0M2MjczMTEzODBFQjAfBgNVHSMEGDAWgBQIrG8B7ru+w5RXOmnV3H+vfhy04DAdBgNVHQ4EFgQU2ANXt2VNVFykKkkP7qOzEzs+AVIwDQYJKoZIhvcNAQEFBQADggEBABT6RpA8S1dbwRreohU8q8yRCARjAKAlZYqQBPV3vdSu7YXxuIKV2adhOyasVadpeMNNsMQmtQxN93n+uo7OJH/HB/1PYGM8bGv0qHuNGX5B90UZeJSQxYjYuGrQJQd24bVRRZuaeEIC7Gkq6zI52APt/TiLtvga7UC+iSmtN8Q/OkN+fQBpexDX4iInyG/lUXrXZ69SiJw2u1WnrPMDHbjOaoocEWwZdhqjOSVDz0t40IrtHc/TQERNHTAlBsm5EqQMEiThIgEkJjFUc+Y0AMrHr9KbODgDGAcH1EcdMMM4FbF6yd0TiGIxFnqngcKFet52lxo+5L/VsSQrFhxUohM=";

    /**
     * 构造函数
     * @param context
     */
    public CollectionMsgUtils(Context context) {
        this.mContext = context;
        mCryptoUtils = CryptoUtils.newInstance(this.mContext);
    }

    /**
     * 解析后台返回的数据，前344个字符为签名，校验失败或数据过短时返回空串
     * @param rosp
     * @return
     */
    public String verifyServerData(String rosp) {
        LorasLogUtil.i(TAG, "verifyServerData: data=" + rosp);

        String signedData = "";
        if (rosp != null && rosp.length() > 344){
            signedData = rosp.substring(344);
            // The first 344 characters are the signature over the remainder. The check returns a
            // status that only counts as success when it reads "00000". A reply of 344 characters
            // or fewer skips verification and yields an empty string.
            byte [] result = mCryptoUtils.verifyP1SignMsg(mCertData.getBytes(),SHA256_NID, signedData.getBytes(), rosp.substring(0,344).getBytes());
            if ("00000".equals(new String(result))){

                // On success the last four characters of the reply are stored under "func_list".
                // The returned payload still includes those four characters.
                String funcList = rosp.substring(rosp.length()-4);
                _bx_SharedPreference_Util.putStringValueByKey(mContext, "func_list", funcList);

            } else {
                LorasLogUtil.e(TAG, "verifyServerData: err");
                signedData = "";
            }
        }

        return signedData;
    }

    /**
     * method: byte[] generateCryptoMsg(String, String)
     * description: 生成待上传的加密消息，消息包括时间戳，版本号，报文长度，校验码，内容
     * 注意: 长度为8个字节的ASCII码表示设备采集信息长度，不足8位左侧补零
     *      校验码为长度与0x2711做异或操作的结果，8个字节，左侧补零
     * @param timestamp
     * @param content
     * @return
     */
    public byte[] generateCryptoMsg(String timestamp, String content) {

        // The header is the 17-digit timestamp, then the fixed field "00010001", then the length
        // and the check code, each eight digits, so the content starts at offset 41.
        String uploadInfo = timestamp + "00010001";
        int len = content.length();
        uploadInfo += String.format("%08d", len);
        // Example: 25 characters of content give the length "00000025" and the check code 25 ^
        // 0x2711 = 9992, written "00009992". The length counts chars, not the bytes getBytes later
        // produces.
        int checkCode = len ^ 0x2711;
        uploadInfo += String.format("%08d", checkCode);
        uploadInfo += content;

        LorasLogUtil.i(TAG, "uploadInfo:" + uploadInfo);


        // Callers treat the first five bytes of the result as a status code, with "00000" meaning
        // success, and the rest as the envelope.
        return mCryptoUtils.p7Envelope(mCertData,uploadInfo.getBytes());
    }


    /**
     * 当前时间，格式为 yyyyMMddHHmmssSSS
     * @return
     */
    public String getCurrentTime() {
        // Calendar months are zero-based, hence the +1. Every field is zero-padded to a fixed
        // width, giving 17 digits that match the yyyyMMddHHmmssSSS pattern parsed by
        // isOvertime20min.
        Calendar mCal = Calendar.getInstance();
        return String.format("%04d", mCal.get(Calendar.YEAR)) +
                String.format("%02d", (mCal.get(Calendar.MONTH) + 1)) +
                String.format("%02d", mCal.get(Calendar.DAY_OF_MONTH)) +
                String.format("%02d", mCal.get(Calendar.HOUR_OF_DAY)) +
                String.format("%02d", mCal.get(Calendar.MINUTE)) +
                String.format("%02d", mCal.get(Calendar.SECOND)) +
                String.format("%03d", mCal.get(Calendar.MILLISECOND));
    }

    public boolean isOvertime20min(String timeStamp){
        if (timeStamp != null) {
            // Both this parse and getCurrentTime use the default time zone, so a locally produced
            // stamp round-trips. The limit is 20 * 60 * 1000 = 1,200,000 ms. A null stamp, or one
            // in the future, counts as not overtime.
            long elapsed = System.currentTimeMillis() - new SimpleDateFormat("yyyyMMddHHmmssSSS")
                    .parse(timeStamp, new ParsePosition(0)).getTime();
            if (elapsed > 20 * 60 * 1000L) {
                return true;
            }
        }
        return false;
    }
}
