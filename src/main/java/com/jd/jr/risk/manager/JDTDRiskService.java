/*
 * Runs one risk-validation pass per call. It checks connectivity, scores the device for emulator
 * and root, and asks a remote service whether this device should be downgraded. It then drives
 * native helper calls that verify or fetch a certificate and encrypt the caller's order data.
 * Control moves from payRiskValidationWithData through AskBlackTask, encrypt, encryptionData and,
 * when the certificate check fails, CertGetTask, before encodeUsingCert reports success. Most
 * failures go through onCallbackError. Shared-preference counters and flags persist across runs
 * (per-native-method crash counters, a certificate save-failure count, a success streak and a
 * remote downgrade flag), and together they decide whether later runs are downgraded.
 */
package com.jd.jr.risk.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jd.jr.risk.RiskHelper;
import com.jd.jr.risk.RootUtils;
import com.jd.jr.risk.entity.DeviceInfo;
import com.jd.jr.risk.util.DataCollectUtil;
import com.jd.jr.risk.util._bx_Log_Util;
import com.jd.jr.risk.util._bx_SharedPreference_Util;
import com.selroza.risk.assist.info.info_get.common.LorasNetUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with a private constructor and an eager static instance, so every caller shares the
 * fields below, including the per-run log and the stored inputs.
 */
public class JDTDRiskService extends _bx_Log_Util {

    private final boolean allowLog = false;

    /**
     * Set on each run to -1 when DataCollectManager reports an emulator and to 1 otherwise; if
     * detection throws, the value from the previous run, or this initial -1, remains.
     */
    public static int VIRTUAL_MACHINE_SCORE = -1;

    /**
     * Set to -1 for a rooted device and 1 otherwise; it stays 0 only until the first detection
     * that does not throw.
     */
    public static int ROOT_MACHINE_SCORE = 0;

    /**
     * Codes passed to IEncryptCompletionBlock.getEncryptedData together with a null payload;
     * SUCCESS is the only code sent with data.
     */
    public static final int ERROR_NULL_CONTEXT = 1001;

    public static final int ERROR_NULL_CALLBACK = 1002;

    public static final int ERROR_NET_ERROR = 1102;

    public static final int ERROR_NDK_LOAD_ERROR = 1003;

    public static final int ERROR_NDK_METHOD_ERROR = 1004;

    /**
     * Reported when a native method's crash counter has reached MAX_NDK_CRASH_TIMES, as checked at
     * the start of encrypt.
     */
    public static final int ERROR_LEVELDOWN_CAUSE_BY_DEVICE = 1201;

    /**
     * Reported when the remote lookup in AskBlackTask answers with result "1".
     */
    public static final int ERROR_LEVELDOWN_CAUSE_BY_REMOTE = 1202;

    public static final int ERROR_NULL_STORAGE_PREMISSION = 1101;

    public static final int ERROR_NULL_ENCODEINFO = 1304;

    public static final int ERROR_NULL_ENCODESTR = 1301;

    public static final int ERROR_FAIL_SAVE_CERT = 1302;

    public static final int ERROR_FAIL_CHECK = 1303;

    public static final int ERROR_UNKNOWN = 1999;

    /**
     * 密钥错误超过这个次数就降级
     */
    public static final int MAX_CERT_FAIL_TIMES = 2;

    /**
     * ndk崩溃两次连续崩溃就降级(用NDK方法的库崩溃)
     */
    public static final int MAX_NDK_CRASH_TIMES = 2;

    /**
     * CallNDKMethod ndk MethodName
     */
    public static final int NDK_METHOD_CHECKNDK = 865470721;
    /**
     * encrypt scans every integer from NDK_METHOD_CHECKNDK up to NDK_METHOD_SaveSecretKey, so
     * these ids must stay consecutive for each counter in that range to be checked.
     */
    public static final int NDK_METHOD_CHECK = 865470722;
    public static final int NDK_METHOD_encryptOrderData = 865470723;
    public static final int NDK_METHOD_encryptDeviceData = 865470724;
    public static final int NDK_METHOD_SaveSecretKey = 865470725;
    /**
     * This id lies above NDK_METHOD_SaveSecretKey, so its crash counter is outside the range
     * encrypt scans.
     */
    public static final int NDK_METHOD_solution4Unsaved = 865470726;

    public static final int SUCCESS = 0;
    /**
     * Sent as currentUploadType in the device-info payload built before requesting a certificate.
     */
    private static final int UPLOAD_TYPE_START = 1;
    /**
     * Per-run log, recreated at the start of each payRiskValidationWithData call; steps append to
     * it and the finished text is stored under RISK_LAST_LOG, where the next run and crash reports
     * read it.
     */
    public StringBuffer LOG_ONCE_TIME;
    /**
     * External storage root with a trailing slash, computed once when the singleton is created;
     * each native call that takes a path receives this directory.
     */
    private final String sdUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    private final String httpCertUrl = "https://riskshield.example/cert.png";
    private final String httpWhiteUrl = "https://riskshield.example/model.jpg";
    private final String httpBlaklistUrl = "https://riskshield.example/mdlExcl.png";
    private final String httpAskBlaklistUrl = "https://riskshield.example/isexists.png";
    /**
     * Application context captured by the first call that has one and kept for all later calls;
     * every preference read and write here goes through it.
     */
    public static Context app;
    /**
     * Inputs of the latest call; the async tasks read these fields when they finish, not when they
     * were started.
     */
    private String _dataStr;
    private String _fingerpring;
    private String _type;
    private IEncryptCompletionBlock _completionBlock;
    /**
     * Eager singleton created at class load, which is also when sdUrl is evaluated.
     */
    private static JDTDRiskService instance = new JDTDRiskService();
    /**
     * Native helper; CallNDKMethod fetches it again if it is null.
     */
    static RiskHelper helper = RiskHelper.getInstance();

    public static JDTDRiskService getInstanceService() {
        return instance;
    }

    private JDTDRiskService() {

    }

    @Override
    protected String getTAG() {
        return "----- RISK SERVICE ----";
    }

    /**
     * Every failure path ends here. It finishes and persists this run's log, clears the success
     * streak and passes null data to the callback, if one is given. LOG_ONCE_TIME must already be
     * set, which payRiskValidationWithData does first.
     */
    private synchronized void onCallbackError(IEncryptCompletionBlock a_completionBlock, int errorCode) {

        Log.d("onCallbackError", "ViewRootImpl " + android.os.Process.myPid() + " Thread: " + android.os.Process.myTid() + " name "
                + Thread.currentThread().getName());

        LOG_ONCE_TIME.append("--- ERROR OCCUR:ERROR CODE---" + errorCode + "\n");
        LOG_ONCE_TIME.append("--- RISK PROCESS END:END TIME ---" + System.currentTimeMillis() + "\n");
        _bx_SharedPreference_Util
                .putStringValueByKey(app, "RISK_LAST_LOG", LOG_ONCE_TIME.toString());
        LOGW("------ERROR ON RISK： CODE:" + errorCode + " --------", LOG_LEVEL_RELEASE);
        // Any failure breaks the success streak that encodeUsingCert counts toward closing remote
        // lookups.
        _bx_SharedPreference_Util.putIntValueByKey(app, "SuccessTimes", 0);
        // With a null callback the log is still saved and the streak reset; AddBlackTask passes
        // null to get only these side effects.
        if (a_completionBlock != null) {
            a_completionBlock.getEncryptedData(errorCode, null);
        }
    }

    /**
     * Entry point that returns quickly and continues asynchronously through AskBlackTask, so
     * results arrive through the callback; it starts an AsyncTask, so it is meant to be called
     * from the main thread.
     */
    public synchronized void payRiskValidationWithData(Context context, String dataStr, String fingerpring,
                                                       final String type, IEncryptCompletionBlock a_completionBlock) {

        // Stored before the null-callback check, so these fields are overwritten even when the
        // call returns early.
        _dataStr = dataStr;
        _fingerpring = fingerpring;
        _type = type;
        _completionBlock = a_completionBlock;

        // Must exist before any onCallbackError call, which appends to it.
        LOG_ONCE_TIME = new StringBuffer("");

        // With no callback the run stops here: no error code is reported and no log is saved.
        if (a_completionBlock == null) {
            // 回调为空
            return;
        }

        Context a_application = context.getApplicationContext();

        if (a_application == null) {
            onCallbackError(a_completionBlock, ERROR_NULL_CONTEXT);
            return;
        } else {
            // Only the first application context is kept; later calls reuse it even when given a
            // different context.
            if (app == null) {
                app = a_application;
            }
            // Connectivity is checked up front, and encryptionData checks it again before
            // requesting a certificate.
            if (!LorasNetUtil.isConnect(app)) {
                // 提取数据的时候代码就不走了 需要回调

                onCallbackError(a_completionBlock, ERROR_NET_ERROR);
                return;
            } else {
                LOG_ONCE_TIME.append("--- RISK PROCESS BEGIN:BEGIN TIME ---" + System.currentTimeMillis() + "\n");
                // Prints the log stored by the previous run.
                LOGE("QQQQ:" + _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RISK_LAST_LOG", "NULL_LOG"), LOG_LEVEL_ALL);
            }

            try {
                // Detection errors are swallowed so that scoring cannot stop the run.
                VIRTUAL_MACHINE_SCORE = new DataCollectManager(a_application).isBluestacks() ? -1 : 1;
                LOGD("------------ VirtualMachineDetect:" + VIRTUAL_MACHINE_SCORE + "--------------", LOG_LEVEL_DEBUG);
            } catch (Throwable e) {
            }

            try {
                if (RootUtils.isRoot()) {
                    ROOT_MACHINE_SCORE = -1;
                } else {
                    ROOT_MACHINE_SCORE = 1;
                }
                LOGD("------------ RootDetect:" + ROOT_MACHINE_SCORE + "--------------", LOG_LEVEL_DEBUG);
            } catch (Throwable e) {
            }

            // The flow resumes in AskBlackTask.onPostExecute on the main thread.
            new AskBlackTask().execute();
        }
        return;
    }

    /**
     * Stage after the remote lookup allows the run: downgrade on repeated native crashes, confirm
     * the native library works, apply the certificate recovery step after repeated save failures,
     * then hand on to encryptionData.
     */
    private void encrypt(Context a_application, String dataStr, String fingerpring, final String type,
                         final IEncryptCompletionBlock a_completionBlock) {
        int crashTimes;

        long crashtime;
        // 特征搜查Method
        int maxOrder = NDK_METHOD_SaveSecretKey;
        int minOrder = NDK_METHOD_CHECKNDK;
        // The first counter at or above the limit ends the run. Example: a counter raised to 1
        // before a native call that killed the process, then to 2 before a second such crash,
        // makes this check true on the next run.
        for (int i = minOrder; i <= maxOrder; i++) {
            crashTimes = _bx_SharedPreference_Util.getIntValueByKey(app, String.valueOf(i), 0);
            LOGW("------ BEGIN ----- NDK METHOD:  " + i + "-----NDK VALUE:   " + crashTimes + " ----------",
                    LOG_LEVEL_RELEASE);
            if (crashTimes >= MAX_NDK_CRASH_TIMES) {
                crashtime = _bx_SharedPreference_Util.getLongFromSharedPreference(app, i + "_Time", 0);

                String lastTimeLog = _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RISK_LAST_LOG",
                        "NULL_LOG");
                String currentLog = LOG_ONCE_TIME.toString();

                // The report joins the stored previous log and this run's log, so the upload shows
                // the steps that led to the crash.
                String exception = "XXXXXX ----------------- CRASH LOG BEGIN ----------- XXXXX" + "\n" + "CRASH INFO:" + "\n" + "Crash Method: "
                        + i + " Crash Time: " + crashtime + " Max Crash Time: " + MAX_NDK_CRASH_TIMES + " VirtualDetect Score: " + VIRTUAL_MACHINE_SCORE + " ROOT SCORE: " + ROOT_MACHINE_SCORE
                        + "LAST LOG INGO:" + "\n" + lastTimeLog + "THIS LOG INGO:" + "\n" + currentLog + "XXXXXX ----------------- CRASH LOG END ----------- XXXXX" + "\n";
                JSONObject errorException = new JSONObject();
                try {
                    errorException.put("clientTime", "" + System.currentTimeMillis());
                    errorException.put("sdkVersion", "TD02");
                    errorException.put("os", "" + Build.VERSION.RELEASE);
                    errorException.put("model", Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL);
                    errorException.put("exception", exception);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LOGE("---- ADD BLACK DATA----" + "\n" + errorException.toString(), LOG_LEVEL_DEBUG);
                // The upload runs in the background while the caller gets
                // ERROR_LEVELDOWN_CAUSE_BY_DEVICE at once; the counter is only cleared if the
                // server answers code "000", so until then every run downgrades.
                new AddBlackTask(errorException.toString(), i).execute();
                onCallbackError(a_completionBlock, ERROR_LEVELDOWN_CAUSE_BY_DEVICE);
                return;
            }
        }
        // 开始用.so加密
        String result = CallNDKMethod(NDK_METHOD_CHECKNDK);
        // The native self-test result is compared with RiskHelper's two error strings, and any
        // other result lets the run go on.
        if (RiskHelper.ERROR_NDK_LOAD_ERROR.equals(result)) {
            onCallbackError(a_completionBlock, ERROR_NDK_LOAD_ERROR);
        } else if (RiskHelper.ERROR_NDK_METHOD_ERROR.equals(result)) {
            onCallbackError(a_completionBlock, ERROR_NDK_METHOD_ERROR);
        } else {
            LOG_ONCE_TIME.append("--- RISK PROCESS 1:NDK TEST SUCCESS ---" + "\n");
            // 检测
            crashTimes = _bx_SharedPreference_Util.getIntValueByKey(app, "times_4_save_fail", 0);
            LOGW("----- CERT SAVE VALUE:   " + crashTimes + " ----------", LOG_LEVEL_RELEASE);
            // After MAX_CERT_FAIL_TIMES failed saves or rechecks, counted in CertGetTask, the
            // native recovery step runs once and the count restarts at 0. Example: two failures
            // leave it at 2, so the next run executes the step.
            if (crashTimes >= MAX_CERT_FAIL_TIMES) {
                CallNDKMethod(NDK_METHOD_solution4Unsaved, sdUrl);
                _bx_SharedPreference_Util.putIntValueByKey(app, "times_4_save_fail", 0);
                LOG_ONCE_TIME.append("--- RISK PROCESS 2:CERT PROBLEM-SOLVE STRATEGY EXECUTE ---" + "\n");
            } else {
                LOG_ONCE_TIME.append("--- RISK PROCESS 2:CERT PROBLEM-SOLVE STRATEGY NOT EXECUTE ---" + "\n");
            }

            encryptionData(a_application, dataStr, fingerpring, type, a_completionBlock);

        }
    }

    /**
     * Builds the device JSON with the caller's fingerprint, then asks native code whether a usable
     * certificate is present; if so it encrypts at once, otherwise it requests a new certificate
     * from the server.
     */
    private void encryptionData(Context a_application, String dataStr, String fingerpring, final String type,
                                final IEncryptCompletionBlock a_completionBlock) {
        try {
            DeviceInfo info = DataCollectUtil.initData(a_application);
            // jObject is the serialized device JSON; it is later handed to the order encryption,
            // either directly or through CertGetTask.
            String jObject = info.getJsonData().put("fingerprints", fingerpring).toString();

            LOGE("---- Data:" + jObject + " ------", LOG_LEVEL_DEBUG);

            String checkResult = CallNDKMethod(NDK_METHOD_CHECK, sdUrl);
            // 验证结果
            if (checkResult.equals("true")) {
                LOGE("---- PROCESS: CHECK SUCCESS ------", LOG_LEVEL_RELEASE);
                LOG_ONCE_TIME.append("--- RISK PROCESS 3:CERT CHECK SUCCESS ---" + "\n");
                encodeUsingCert(dataStr, jObject, fingerpring, type, a_completionBlock);
            } else {
                LOGE("---- PROCESS: CHECK FAIL ------", LOG_LEVEL_RELEASE);
                LOG_ONCE_TIME.append("--- RISK PROCESS 3:CERT CHECK FAIL ---" + "\n");
                // 校验失败
                if (!LorasNetUtil.isConnect(a_application)) {
                    onCallbackError(a_completionBlock, ERROR_NET_ERROR);
                } else if (a_application.getPackageManager().checkPermission(
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        a_application.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    // Device info is collected again for the request body; a null result leaves
                    // deviceInfo out instead of failing.
                    DeviceInfo deviceInfo = DataCollectUtil.initData(a_application);
                    JSONObject infoJson = new JSONObject();
                    if (null != deviceInfo) {
                        infoJson.put("deviceInfo", deviceInfo.getJsonData());
                    }
                    infoJson.put("currentUploadType", UPLOAD_TYPE_START);
                    infoJson.put("certTime", new Date().getTime());
                    infoJson.put("recede", "");
                    LOGE("---------- DATA: DEVICE INFO------------" + "\n" + infoJson.toString(), LOG_LEVEL_DEBUG);
                    // 获得加密信息
                    String encryptedDeviceInfo = CallNDKMethod(NDK_METHOD_encryptDeviceData, infoJson.toString(), sdUrl);
                    if (TextUtils.isEmpty(encryptedDeviceInfo)) {
                        // 失败,回调完成块
                        onCallbackError(a_completionBlock, ERROR_NULL_ENCODEINFO);// 失败
                    } else {// push请求到域名，进行网络操作
                        // 获得证书信息
                        LOGE("---------- DATA: REQUEST CERT INFO------------" + "\n" + encryptedDeviceInfo, LOG_LEVEL_DEBUG);
                        // The encrypted info becomes the POST body, and jObject is kept for the
                        // order encryption after the certificate is saved.
                        new CertGetTask(encryptedDeviceInfo, jObject).execute();
                    }
                } else {
                    // 没有存储权限
                    onCallbackError(a_completionBlock, ERROR_NULL_STORAGE_PREMISSION);
                }
            }
        } catch (Throwable e) {
            // Any exception in this stage, such as a JSON error or a failing DataCollectUtil call,
            // ends the run with ERROR_UNKNOWN.
            LOGE("-------- UNKNOWN EXCEPTION ----------", LOG_LEVEL_RELEASE);

            onCallbackError(a_completionBlock, ERROR_UNKNOWN);
            e.printStackTrace();
        }
    }

    /**
     * Final stage: encrypts the order data with the stored certificate and reports the result. Its
     * failure branch saves the log itself and, unlike onCallbackError, leaves SuccessTimes
     * unchanged.
     */
    private void encodeUsingCert(String dataStr, String jObject, String fingerpring, String type,
                                 IEncryptCompletionBlock a_completionBlock) {
        // 已经注入证书才进行加密

        // 获取
        String encodeedDataStr = CallNDKMethod(NDK_METHOD_encryptOrderData, dataStr, jObject, fingerpring, type, sdUrl);

        // 回调
        if (a_completionBlock != null) {
            if (TextUtils.isEmpty(encodeedDataStr)) {
                LOG_ONCE_TIME.append("--- RISK PROCESS 4:ENCRYPTED FAIL ---" + "\n");
                LOG_ONCE_TIME.append("--- RISK PROCESS END:END TIME ---" + System.currentTimeMillis() + "\n");
                _bx_SharedPreference_Util.putStringValueByKey(app, "RISK_LAST_LOG",
                        LOG_ONCE_TIME.toString());
                LOGE("---- PROCESS: encryptedStr GET FAIL ------", LOG_LEVEL_RELEASE);
                a_completionBlock.getEncryptedData(ERROR_NULL_ENCODESTR, null);// 失败
            } else {
                LOG_ONCE_TIME.append("--- RISK PROCESS 4:ENCRYPTED SUCCESS ---" + "\n");
                LOG_ONCE_TIME.append("--- RISK PROCESS END:END TIME ---" + System.currentTimeMillis() + "\n");
                _bx_SharedPreference_Util.putStringValueByKey(app, "RISK_LAST_LOG",
                        LOG_ONCE_TIME.toString());
                // SuccessTimes counts successes since the last error. Example: after five
                // successes it holds 5, so the sixth sets RemoteLowLevelControlFlag to Close and
                // later runs skip the remote lookup; the value then stays 5 until an error resets
                // it.
                int successTimes = _bx_SharedPreference_Util.getIntValueByKey(app, "SuccessTimes", 0);
                LOGE("---- PROCESS: SUCCESS TIMES：" + successTimes + " ------", LOG_LEVEL_DEBUG);
                if (successTimes >= 5) {
                    _bx_SharedPreference_Util.putStringValueByKey(app, "RemoteLowLevelControlFlag", "Close");
                } else {
                    _bx_SharedPreference_Util.putIntValueByKey(app, "SuccessTimes", successTimes + 1);
                }
                LOGE("---- PPROCESS: encryptedStr GET SUCCESS ------", LOG_LEVEL_RELEASE);
                LOGE("---- PPROCESS: encryptedStr: ------" + "\n" + "&$#~%(^*_)|" + encodeedDataStr, LOG_LEVEL_DEBUG);
                // The fixed marker string is prepended to the native result, so the caller
                // receives the marker followed by the encrypted data.
                a_completionBlock.getEncryptedData(SUCCESS, "&$#~%(^*_)|" + encodeedDataStr);// 成功
            }

        }
    }

    /**
     * Posts the encrypted device info to the certificate endpoint off the main thread. Then, on
     * the main thread, it saves the returned certificate natively, checks it again and finishes
     * the run.
     */
    private class CertGetTask extends AsyncTask<Void, Void, String> {

        /**
         * Holds the encrypted device info sent as the POST body.
         */
        private final String jsonStr;
        /**
         * Device JSON with fingerprint, passed on to encodeUsingCert after a successful save.
         */
        private final String info;

        public CertGetTask(String jsonStr, String info) {
            this.jsonStr = jsonStr;
            this.info = info;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            byte[] result = LorasNetUtil.httpPost(httpCertUrl, jsonStr);
            if (result != null) {
                // Decoded with the platform default charset; a null response becomes an empty
                // string, which onPostExecute reports as ERROR_NET_ERROR.
                return new String(result);
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.length() <= 0) {
                onCallbackError(_completionBlock, ERROR_NET_ERROR);
                return;
            }
            // 保存
            String returnCode = CallNDKMethod(NDK_METHOD_SaveSecretKey, result, sdUrl);
            LOG_ONCE_TIME.append("--- RISK PROCESS 3-2:CERT SAVE CODE ---" + returnCode + "\n");
            LOGE("---------- DATA: SAVE CERT ID------------" + returnCode, LOG_LEVEL_RELEASE);
            // Only return codes "000" and "001" count as a saved certificate; anything else, empty
            // included, fails the run and raises times_4_save_fail, which encrypt acts on once it
            // reaches MAX_CERT_FAIL_TIMES.
            if (TextUtils.isEmpty(returnCode) || !(returnCode.equals("000") || returnCode.equals("001"))) {
                onCallbackError(_completionBlock, ERROR_FAIL_SAVE_CERT);
                LOGE("---- PROCESS:  SAVE CERT FAIL ------", LOG_LEVEL_RELEASE);
                int times4SaveFail = _bx_SharedPreference_Util.getIntValueByKey(app, "times_4_save_fail", 0);
                _bx_SharedPreference_Util.putIntValueByKey(app, "times_4_save_fail", times4SaveFail + 1);
            } else {
                LOGE("---- PROCESS:  SAVE CERT SUCCESS ------", LOG_LEVEL_RELEASE);
                // The saved certificate must pass the same native check before encryption; a
                // failed recheck also counts toward times_4_save_fail.
                String checkResult = CallNDKMethod(NDK_METHOD_CHECK, sdUrl);
                // 再次验证结果
                if (checkResult.equals("true")) {
                    LOGE("---- PROCESS: CHECK SUCCESS AFTER SAVE CERT ------", LOG_LEVEL_RELEASE);
                    // Uses the inputs stored by the latest call, read now rather than when the
                    // task was created.
                    encodeUsingCert(_dataStr, info, _fingerpring, _type, _completionBlock);
                } else {
                    onCallbackError(_completionBlock, ERROR_FAIL_CHECK);
                    LOGE("---- PROCESS: CHECK FAIL AFTER SAVE CERT ------", LOG_LEVEL_RELEASE);
                    int times4SaveFail = _bx_SharedPreference_Util.getIntValueByKey(app, "times_4_save_fail", 0);
                    _bx_SharedPreference_Util.putIntValueByKey(app, "times_4_save_fail", times4SaveFail + 1);
                }
            }
        }

    }

    /**
     * Asks the remote service whether this device is downgraded, steered by
     * RemoteLowLevelControlFlag. NULL becomes First on the first run, and First and Start send a
     * query. Any other value, such as Close, skips the network and uses a fixed reply with result
     * "0".
     */
    private class AskBlackTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            Log.w("RemoteLowLevelFlag",
                    _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RemoteLowLevelControlFlag", "NULL"));

            if (_bx_SharedPreference_Util.getStringFromSharedPreference(app, "RemoteLowLevelControlFlag", "NULL").equals("NULL")) {
                _bx_SharedPreference_Util.putStringValueByKey(app, "RemoteLowLevelControlFlag", "First");
            }

            String flag = _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RemoteLowLevelControlFlag", "NULL");

            if (flag.equals("First") || flag.equals("Start")) {
                JSONObject errorException = new JSONObject();
                try {
                    errorException.put("clientTime", "" + System.currentTimeMillis());
                    errorException.put("type", "1");
                    errorException.put("sdkVersion", "TD02");
                    errorException.put("borw", "B");
                    errorException.put("os", "" + Build.VERSION.RELEASE);
                    errorException.put("model", Build.MANUFACTURER + "_" + Build.BRAND + "_" + Build.MODEL);
                    LOGE("---- ASK BLACK DATA----" + "\n" + errorException.toString(), LOG_LEVEL_DEBUG);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                byte[] result = LorasNetUtil.httpPost(httpAskBlaklistUrl, errorException.toString());
                if (result != null) {
                    return new String(result);
                } else {
                    return "";
                }
            } else {
                // This fixed reply sends onPostExecute down the allow path without a request.
                return "{\"code\":\"000\",\"result\":\"0\",\"extra\":\"\"}";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("encrypt", result);
            LOGE(result, LOG_LEVEL_DEBUG);
            // Empty means the request failed or returned no bytes.
            if (result.length() <= 0) {
                onCallbackError(_completionBlock, ERROR_NET_ERROR);
            } else {

                try {
                    JSONObject jObjectResult = new JSONObject(result);
                    String remote_result = jObjectResult.getString("result");
                    // Result "1" means the server downgrades this device; the flag moves from
                    // First to Start, so later runs keep asking.
                    if ("1".equals(remote_result)) {
                        onCallbackError(_completionBlock, ERROR_LEVELDOWN_CAUSE_BY_REMOTE);
                        String flag = _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RemoteLowLevelControlFlag", "NULL");

                        if (flag.equals("First")) {
                            _bx_SharedPreference_Util.putStringValueByKey(app, "RemoteLowLevelControlFlag", "Start");
                        }

                    } else if ("0".equals(remote_result)) {
                        // Result "0" allows the run; on a first run the flag becomes Close so
                        // later runs skip the lookup, while Start stays Start.
                        String flag = _bx_SharedPreference_Util.getStringFromSharedPreference(app, "RemoteLowLevelControlFlag", "NULL");

                        if (flag.equals("First")) {
                            _bx_SharedPreference_Util.putStringValueByKey(app, "RemoteLowLevelControlFlag", "Close");
                        }

                        // Continues with the inputs stored by the latest call.
                        encrypt(app, _dataStr, _fingerpring, _type, _completionBlock);
                    } else {
                        // Any other result value ends the run here without invoking the callback.
                        LOGE("STRANGE_ERROR", LOG_LEVEL_DEBUG);
                    }
                } catch (JSONException e) {
                    // Unparsable JSON or a missing result key is reported as ERROR_NET_ERROR.
                    onCallbackError(_completionBlock, ERROR_NET_ERROR);

                }
            }
        }

    }

    /**
     * Uploads the crash report built in encrypt for one native method. On server code "000" it
     * clears that method's crash counter and sets the flag to Start, so later runs query the
     * remote service before any native call.
     */
    private class AddBlackTask extends AsyncTask<Void, Void, String> {

        private final String jsonStr;
        private final int ndkMethod;

        public AddBlackTask(String jsonStr, int ndkMethod) {
            this.jsonStr = jsonStr;
            this.ndkMethod = ndkMethod;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            byte[] result = LorasNetUtil.httpPost(httpBlaklistUrl, jsonStr);
            if (result != null) {
                return new String(result);
            } else {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            LOGE(result, LOG_LEVEL_DEBUG);
            // The caller already has the downgrade error, so a failed upload is only logged.
            if (result.length() <= 0) {
                onCallbackError(null, ERROR_NET_ERROR);
            } else {
                try {
                    JSONObject jObjectResult = new JSONObject(result);
                    String errorCode = jObjectResult.getString("code");
                    if ("000".equals(errorCode)) {
                        LOGE("-------- ADD BLACKLIST SUCCESS ---------", LOG_LEVEL_DEBUG);
                        _bx_SharedPreference_Util.putIntValueByKey(app, "" + ndkMethod, 0);
                        _bx_SharedPreference_Util.putStringValueByKey(app, "RemoteLowLevelControlFlag", "Start");
                    }

                } catch (JSONException e) {
                    onCallbackError(null, ERROR_NET_ERROR);

                }
            }

        }
    }

    /**
     * Sends a method id to the matching RiskHelper call, wrapped in the crash counter and
     * timestamp that encrypt inspects. parameList must hold as many entries as the chosen call
     * reads (five for order data, two for device data and key saving, one for the check and
     * recovery), or an ArrayIndexOutOfBoundsException is thrown. An id with no case returns null.
     */
    private synchronized String CallNDKMethod(int methodNo, String... parameList) {

        // The counter stays raised if the native call crashes the process, which encrypt() later detects
        int crashTimes = _bx_SharedPreference_Util.getIntValueByKey(app, String.valueOf(methodNo), 0);
        _bx_SharedPreference_Util.putIntValueByKey(app, String.valueOf(methodNo), crashTimes + 1);
        // The start time stays stored if the call never returns, and encrypt puts it in the crash
        // report.
        _bx_SharedPreference_Util.putLongValueByKey(app, methodNo + "_Time", System.currentTimeMillis());
        String result = null;
        if (helper == null) {
            helper = RiskHelper.getInstance();
        }
        switch (methodNo) {
            case NDK_METHOD_CHECKNDK:
                result = helper.checkNDK_JAVA();
                break;
            case NDK_METHOD_encryptOrderData:
                result = helper.encryptOrderDataRisk(parameList[0], parameList[1], parameList[2], parameList[3], parameList[4]);
                break;
            case NDK_METHOD_encryptDeviceData:
                result = helper.encryptDeviceDataRisk(parameList[0], parameList[1]);
                break;
            case NDK_METHOD_CHECK:
                result = helper.checkRisk(parameList[0]);
                break;
            case NDK_METHOD_SaveSecretKey:
                result = helper.SaveSecretKeyRisk(parameList[0], parameList[1]);
                break;
            case NDK_METHOD_solution4Unsaved:
                result = helper.solution4UnsavedRisk(parameList[0]);
                break;
        }

        crashTimes = _bx_SharedPreference_Util.getIntValueByKey(app, String.valueOf(methodNo), 0);
        // If the helper throws, these lines are never reached, so the counter stays raised just as
        // after a crash.
        _bx_SharedPreference_Util.putIntValueByKey(app, String.valueOf(methodNo), crashTimes - 1);
        // Zero marks that no call of this method is in progress.
        _bx_SharedPreference_Util.putLongValueByKey(app, methodNo + "_Time", 0);
        return result;
    }

}
