/*
 * Collects a short burst of motion-sensor readings together with device info, packs them into
 * JSON, runs the JSON string through JniSrc.stringFromJNI to get a data part and a signature part,
 * and posts both to a server that answers with a token. collectAndUpLivingAnalysisInfo drives the
 * flow: getLivingAnalysisiInfo applies the busy flag and the one-second cooldown, then
 * startSensorCollect registers listeners and a Timer samples the static arrays that
 * onSensorChanged keeps current. When 128 samples exist, the listeners are removed, the samples
 * become JSON and the completion chain merges device info and uploads. getLivingAnalysisToken is a
 * separate call that sends device identifiers plus the last known token to a second endpoint. The
 * enum constant, the static arrays, the sample list, the timer, the flag and the token are shared
 * by every call.
 */
package com.selroza.risk.assist.info.info_get;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.selroza.risk.assist.info.info_get.InfoGetModel.DeviceInfo;
import com.selroza.risk.assist.info.info_get.InfoGetModel.SensorInfo;
import com.selroza.risk.assist.info.info_get.JniLibs.JniSrc;
import com.selroza.risk.assist.info.info_get.common.LorasHttpCallback;
import com.selroza.risk.assist.info.info_get.common.LorasHttpUtil;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.jd.jr.risk.util._bx_SharedPreference_Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public enum LivingAnalysisService implements SensorEventListener {
    Instance;

    /**
     * Because this is true, every caught exception guarded by it prints its stack trace.
     */
    private static final boolean isDebug = true;
    private static final boolean isUrlDebug = false;
    /**
     * Milliseconds that must pass after the last successful collection. For example, with the last
     * success stored at 10,000 and a new request at 10,500, the difference of 500 is below 1000
     * and the request gets 802.
     */
    private static final int COLLECT_PERIOD = 1000;

    static {
        // Runs once when the enum class is initialized and sets the log level to l_all before any
        // method here logs.
        LorasLogUtil.setL(LorasLogUtil.l_all);
    }

    /**
     * Latest x, y, z reading for each sensor, copied from event.values[0..2] by onSensorChanged
     * and read by the timer task. They start at zero and are never reset, so a sensor that does
     * not report in a run contributes zeros, or values left over from an earlier run.
     */
    public static float[] TYPE_L_ACCELEROMETER = new float[3];
    public static float[] TYPE_ACCELEROMETER = new float[3];
    public static float[] TYPE_GYROSCOPE = new float[3];
    public static float[] TYPE_GRAVITY = new float[3];
    public static float[] TYPE_MAGNETIC_FIELD = new float[3];
    public static float[] TYPE_ORIENTATION = new float[3];

    /**
     * Replaced with a fresh object at the start of every getLivingAnalysisiInfo call, including
     * calls that are then rejected. The completion handler fills it in and passes it on.
     */
    volatile JSONObject mGLAIJsonObject;

    private SensorManager mSensorManager;

    /**
     * startTime and endTime hold System.currentTimeMillis() as decimal strings for the current
     * upload. token holds the last token the upload endpoint returned.
     */
    String erp, time, token, startTime, endTime;

    final String sendMessegeurl = "https://riskcert.example/reda.png";
    final String verifyTokenUrl = "https://riskcert.example/chetok.png";
    final String updateBlacklist = "https://riskcert.example/dealblacklist2.png";
    final String askBlacklist = "https://riskcert.example/isblacklist2.png";


    /**
     * Codes produced by the collection step. collectAndUpLivingAnalysisInfo forwards any non-zero
     * one to its caller unchanged.
     */
    private final int GLAI_COMPLETE = 0;
    private final int GLAI_ERROR_NULL_CONTEXT = 800;
    private final int GLAI_ERROR_STARTED_COLDDOWN = 801;
    private final int GLAI_ERROR_COMPLETE_COLDDOWN = 802;
    private final int GLAI_ERROR_GSI_FAIL = 803;
    private final int GLAI_ERROR_EXP = 899;
    private final int GLAI_ERROR_BLACKLIST = 810;
    private final int GLAI_ERROR_ANDROID_VERSION = 811;

    /**
     * Codes from the network step. Success is 0 here as well, so a caller sees 0 from either step
     * only when a token arrived.
     */
    private final int GLAV_COMPLETE = 0;
    private final int GLAV_ERROR_JSON_EXP = 901;
    private final int GLAV_ERROR_NET_ERROR = 902;
    private final int GLAV_ERROR_EXP = 999;

    /**
     * Sample buffer, appended by the timer task and emptied by getSensorInfoBySIList once sampling
     * completes.
     */
    ArrayList<SensorInfo> list = new ArrayList<SensorInfo>();

    Timer timer;
    String version  = "1.0";
    /**
     * True from the moment a collection request is accepted until its completion handler runs or
     * the cooldown rejects it. It is volatile because the timer thread clears it while caller
     * threads test it.
     */
    volatile boolean sensorInfoIsCollecting = false;

    /**
     * Receives the sample JSON with GSI_COMPLETE, or null with an error code.
     */
    interface GSICallback {
        void onFinish(int errorCode, JSONObject sensorJsonObject);
    }

    interface GLAICallback {
        void onFinish(int errorCode, JSONObject mJsonObject);
    }

    public interface GLATokenCallback {
        void onFinish(int errorCode, String Token);
    }

    public interface C2ULAICallback {
        void onFinish(int errorCode, String Token);
    }

    /**
     * Set only when initDataSync reports code 0 and never cleared, so a later run may reuse device
     * info stored by an earlier one.
     */
    DeviceInfo getLivingAnalysisiInfoDeviceInfo = null;

    /**
     * Checks run in this order: null context (800), a run already in progress (801), then cooldown
     * (802). These three report synchronously on the caller's thread. An accepted run reports
     * later from the completion handler, with 0 and the filled JSON, 803 if sampling failed, or
     * 899 if building the result threw.
     */
    private synchronized void getLivingAnalysisiInfo(final Context context, final GLAICallback callback) throws Exception {
        mGLAIJsonObject = new JSONObject();
        if (context == null) {
            callback.onFinish(GLAI_ERROR_NULL_CONTEXT, null);
            return;
        }

        if (sensorInfoIsCollecting) {
            callback.onFinish(GLAI_ERROR_STARTED_COLDDOWN, null);
            return;
        } else {
            sensorInfoIsCollecting = true;
        }
        // A missing key reads as 0, so the very first run always passes the cooldown check.
        long lastCompleteTime = _bx_SharedPreference_Util.getLongFromSharedPreference(context, "last_complete_time", 0);

        // The busy flag is cleared before reporting, so a later call can start once the period has
        // passed.
        if (System.currentTimeMillis() - lastCompleteTime < COLLECT_PERIOD) {
            sensorInfoIsCollecting = false;
            callback.onFinish(GLAI_ERROR_COMPLETE_COLDDOWN, null);
            return;
        }

        // Device info is requested in parallel with sampling. If it has not been stored by the
        // time sampling ends, the completion handler builds it with initData instead.
        DataCollectManager.initDataSync(context, new DataCollectManager.InitDataSyncCallback() {
            @Override
            public void onFinish(int errorCode, DeviceInfo mDeviceInfo) {
                if (errorCode == GLAI_COMPLETE) {
                    getLivingAnalysisiInfoDeviceInfo = mDeviceInfo;
                }
            }
        });

        // The boolean result is ignored. When no SensorManager is available, the handler below
        // runs at once with 701, and the caller receives 803.
        startSensorCollect(context, new GSICallback() {
            @Override
            public void onFinish(int errorCode, JSONObject sensorinfojsonobject) {
                // Runs on the timer thread. Clearing the flag first lets a new request start even
                // if building the result throws. This run keeps its own object, as a new request
                // replaces the field.
                final JSONObject result = mGLAIJsonObject;
                sensorInfoIsCollecting = false;
                if (errorCode == GSI_COMPLETE) {
                    try {
                        // Prefer the info delivered through initDataSync. Otherwise build it now
                        // on the timer thread.
                        if (getLivingAnalysisiInfoDeviceInfo != null) {
                            result.put("deviceInfo", getLivingAnalysisiInfoDeviceInfo.getJsonData());
                        } else {
                            DeviceInfo deviceInfo = DataCollectManager.initData(context);
                            result.put("deviceInfo", deviceInfo.getJsonData());
                        }
                        result.put("sensors", sensorinfojsonobject);
                        // The timestamp is stored only on success and before the caller is
                        // notified, so the cooldown counts from this moment.
                        _bx_SharedPreference_Util.putLongValueByKey(context, "last_complete_time", System.currentTimeMillis());
                        callback.onFinish(GLAI_COMPLETE, result);
                    } catch (Exception e) {
                        if (isDebug) e.printStackTrace();
                        callback.onFinish(GLAI_ERROR_EXP, null);
                    }
                } else {
                    // Every sampling failure is reported to the caller as 803, whatever code came
                    // from startSensorCollect.
                    callback.onFinish(GLAI_ERROR_GSI_FAIL, null);
                }
            }
        });
    }

    /**
     * Result codes passed to GSICallback by startSensorCollect.
     */
    int GSI_COMPLETE = 0;
    private int GSI_ERROR_NULL_SM = 701;
    private int GSI_ERROR_NULL_EX = 799;

    /**
     * Registers this enum as listener for seven sensor types at the fastest rate and starts a
     * sampling timer. It returns false without notifying anyone if the callback is null, and
     * returns false after reporting 701 if there is no SensorManager.
     */
    private boolean startSensorCollect(Context contxt, GSICallback callback) {
        if (null == callback) {
            return false;
        }
        mSensorManager = (SensorManager) contxt.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager == null) {
            callback.onFinish(GSI_ERROR_NULL_SM, null);
            return false;
        } else {
            // TYPE_PRESSURE is registered, but onSensorChanged has no case for it, so its readings
            // are never stored. A type the device lacks gives a null default sensor and produces
            // no events, so its array keeps its old values.
            int[] types = {
                    Sensor.TYPE_ACCELEROMETER
                    , Sensor.TYPE_LINEAR_ACCELERATION
                    , Sensor.TYPE_ORIENTATION
                    , Sensor.TYPE_GYROSCOPE
                    , Sensor.TYPE_GRAVITY
                    , Sensor.TYPE_PRESSURE
                    , Sensor.TYPE_MAGNETIC_FIELD
            };
            for (int sensor_type : types) {
                mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(sensor_type), SensorManager
                        .SENSOR_DELAY_FASTEST );
            }
            // Each run creates a new Timer and overwrites the field; endSensorCollect cancels
            // whichever timer the field then holds.
            timer = new Timer();
            // sample the latest sensor values every 50 ms until 128 samples are collected
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The first tick comes at 200 ms and later ticks every 50 ms. Sample 128 is
                    // added at about 200 + 127 × 50 = 6,550 ms, and the tick at about 6,600 ms
                    // finds 128 samples and completes.
                    if (list.size() < 128) {
                        // Field order is timestamp, gyroscope, magnetic field, linear
                        // acceleration, orientation, gravity, accelerometer. Each sample copies
                        // whatever values the arrays hold at that tick.
                        list.add(new SensorInfo(
                                System.currentTimeMillis(),
                                TYPE_GYROSCOPE[0] , TYPE_GYROSCOPE[1] , TYPE_GYROSCOPE[2] ,
                                TYPE_MAGNETIC_FIELD[0] , TYPE_MAGNETIC_FIELD[1] ,
                                TYPE_MAGNETIC_FIELD[2],
                                TYPE_L_ACCELEROMETER[0] , TYPE_L_ACCELEROMETER[1] ,
                                TYPE_L_ACCELEROMETER[2],
                                TYPE_ORIENTATION[0] , TYPE_ORIENTATION[1] , TYPE_ORIENTATION[2]
                                ,
                                TYPE_GRAVITY[0] , TYPE_GRAVITY[1] , TYPE_GRAVITY[2]
                         ,
                                TYPE_ACCELEROMETER[0] , TYPE_ACCELEROMETER[1] ,
                                TYPE_ACCELEROMETER[2]
                        ));
                    } else {
                        // Cancelling from inside its own task is allowed and makes this run the
                        // timer's last.
                        if (null != timer) {
                            timer.cancel();
                        }
                        // The listeners are removed before the caller is notified, since the
                        // callback lets a new run start. getSensorInfoBySIList empties the list,
                        // so the next run starts from zero samples.
                        endSensorCollect();
                        callback.onFinish(GSI_COMPLETE, getSensorInfoBySIList());
                    }
                }
            }, 200, 50L);
        }
        return true;
    }

    /**
     * Unregisters this listener from every sensor and drops the timer. It needs mSensorManager to
     * have been set by startSensorCollect.
     */
    final void endSensorCollect() {
        mSensorManager.unregisterListener(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Public entry point. Below API 18 it reports 811 with an empty token. Otherwise it collects,
     * adds the pin and timing fields, splits the native result into data and signature, posts
     * them, and reports the returned token or a 9xx code.
     */
    public final synchronized void collectAndUpLivingAnalysisInfo(
            final Context context,
            final String pin,
            final C2ULAICallback callback) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (callback != null) {
                    callback.onFinish(GLAI_ERROR_ANDROID_VERSION, "");
                }
                return;
            }
            // Outer envelope sent to the server, holding data, visa and visaType "1".
            final JSONObject finalJson = new JSONObject();

            // Taken before collection starts, while endTime is taken when it finishes, so their
            // gap covers the roughly 6.6 s of sampling plus setup.
            startTime = "" + System.currentTimeMillis();
            getLivingAnalysisiInfo(context, new GLAICallback() {
                @Override
                public void onFinish(int errorCode, JSONObject jsonObject) {
                    // Collection errors reach the caller with their own codes and an empty token.
                    if (errorCode != GLAI_COMPLETE) {
                        if (callback != null) {
                            callback.onFinish(errorCode, "");
                        }
                    } else {
                        endTime = "" + System.currentTimeMillis();
                        try {
                            // The token field goes out empty in this request. The server's reply
                            // supplies the token.
                            jsonObject.put("token", "");
                            jsonObject.put("pin", pin);

                            jsonObject.put("startTime", startTime);
                            jsonObject.put("endTime", endTime);
                            // Unlike startTime and endTime, this value is stored as a number, not
                            // a string.
                            jsonObject.put("time", System.currentTimeMillis());
                            jsonObject.put("version", version);

                            String jsonStr = jsonObject.toString();
                            LorasLogUtil.le("pikaqiu", jsonStr);
                            // the native result holds the data and its signature separated by '|'
                            String[] strs = JniSrc.stringFromJNI(jsonStr).split("\\|");
                            // For example, "abc|xyz" gives data "abc" and visa "xyz". A result
                            // without '|', or ending in "abc|", gives visa "" because split drops
                            // trailing empty strings.
                            String data = strs.length > 0 ? strs[0] : "";
                            String visa = strs.length > 1 ? strs[1] : "";
                            finalJson.put("data", data);
                            finalJson.put("visa", visa);
                            finalJson.put("visaType", "1");

                            // A reply is expected as JSON with a "tok" string. A reply that does
                            // not parse gives 901, and a failure reported on the current thread
                            // gives 902.
                            LorasHttpUtil.getInstance().startHttpPostUsingJsonObject(
                                    finalJson
                                    , sendMessegeurl
                                    , new LorasHttpCallback() {
                                        @Override
                                        public void onSuccess(String data) {
                                            try {
                                                JSONObject resultJson = new JSONObject(data);
                                                // Kept in the field so getLivingAnalysisToken can
                                                // send it without reading preferences.
                                                token = resultJson.getString("tok");
                                                if (callback != null) {
                                                    callback.onFinish(GLAV_COMPLETE, token);
                                                }
                                                // Stored after the caller is notified. A reply
                                                // without "tok" skips the store and reports 901.
                                                _bx_SharedPreference_Util.putStringValueByKey(context, "last_tok", token);
                                                System.gc();
                                            } catch (Exception e) {
                                                if (isDebug) e.printStackTrace();
                                                if (callback != null) {
                                                    callback.onFinish(GLAV_ERROR_JSON_EXP, "");
                                                }
                                            }

                                        }

                                        @Override
                                        public void onFailInNetThread(int errorCode, String message) {

                                        }

                                        // Every failure ends here, a net-thread one included.
                                        @Override
                                        public void onFailInCurentThread(int errorCode, String message) {
                                            if (callback != null) {
                                                callback.onFinish(GLAV_ERROR_NET_ERROR, "");
                                            }
                                        }
                                    }
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } catch (Exception e) {
            if (isDebug) e.printStackTrace();
        }
    }

    /**
     * Returns silently if the callback or context is null. It builds imei, android_id,
     * mac_address, serialno and the known token, runs them through the native call, and posts the
     * result to the verification endpoint. The reply's token goes only to the callback. An
     * exception while preparing the request is printed, and the callback is not called.
     */
    public final synchronized void getLivingAnalysisToken(Context context, final GLATokenCallback callback) {
        if (callback == null || context == null) {
            return;
        }

        try {


            DeviceInfo mDeviceInfo = DataCollectManager.initData(context);

            final JSONObject finalJson = new JSONObject();

            JSONObject needTokenObject = new JSONObject();
            // Fallback order is the in-memory token, then the "last_tok" value saved by the
            // upload, then "".
            if (token == null || token.length() <= 0) {
                token = _bx_SharedPreference_Util.getStringFromSharedPreference(context, "last_tok", "");
            }
            needTokenObject.put("imei", mDeviceInfo.getImei());
            needTokenObject.put("android_id", mDeviceInfo.getAndroid_id());
            needTokenObject.put("mac_address", mDeviceInfo.getMac_address());
            needTokenObject.put("serialno", mDeviceInfo.getSerialno());
            needTokenObject.put("token", token);

            String[] strs = JniSrc.stringFromJNI(needTokenObject.toString()).split("\\|");
            String data = strs.length > 0 ? strs[0] : "";
            String visa = strs.length > 1 ? strs[1] : "";

            finalJson.put("data", data);
            finalJson.put("visa", visa);
            finalJson.put("visaType", "1");
            // The local IP is added to the envelope beside data and visa, not inside the string
            // passed to the native call.
            finalJson.put("ip", mDeviceInfo.getLocal_ip());
            LorasHttpUtil.getInstance().startHttpPostUsingJsonObject(finalJson, verifyTokenUrl,
                    new LorasHttpCallback() {
                        @Override
                        public void onSuccess(String data) {
                            try {
                                JSONObject resultJson = new JSONObject(data);
                                // This local variable shadows the field, so the verified token is
                                // neither kept in memory nor saved.
                                String token = resultJson.getString("tok");
                                callback.onFinish(GLAV_COMPLETE, token);
                            } catch (Exception e) {
                                if (isDebug) e.printStackTrace();
                                callback.onFinish(GLAV_ERROR_JSON_EXP, "");
                            }

                        }

                        @Override
                        public void onFailInNetThread(int errorCode, String message) {

                        }

                        @Override
                        public void onFailInCurentThread(int errorCode, String message) {
                            callback.onFinish(GLAV_ERROR_NET_ERROR, "");
                        }
                    });

        } catch (Exception e) {
            if (isDebug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds keys sensor_0 to sensor_(n−1) in sample order, each holding that SensorInfo's
     * toString(). With 128 samples that gives sensor_0 through sensor_127. The list is cleared
     * only on success. On a JSONException it returns null and keeps the samples.
     */
    final JSONObject getSensorInfoBySIList() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            int i = 0;
            for (SensorInfo sensorInfo : list) {
                json.put("sensor_" + i, sensorInfo.toString());
                i++;
            }
            list.clear();
        } catch (JSONException e) {
            if (isDebug) e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_GYROSCOPE: {
                TYPE_GYROSCOPE[0] = event.values[0];
                TYPE_GYROSCOPE[1] = event.values[1];
                TYPE_GYROSCOPE[2] = event.values[2];
                break;
            }
            case Sensor.TYPE_MAGNETIC_FIELD: {
                TYPE_MAGNETIC_FIELD[0] = event.values[0];
                TYPE_MAGNETIC_FIELD[1] = event.values[1];
                TYPE_MAGNETIC_FIELD[2] = event.values[2];
                break;
            }
            case Sensor.TYPE_LINEAR_ACCELERATION: {
                TYPE_L_ACCELEROMETER[0] = event.values[0];
                TYPE_L_ACCELEROMETER[1] = event.values[1];
                TYPE_L_ACCELEROMETER[2] = event.values[2];
                break;
            }
            case Sensor.TYPE_ORIENTATION: {
                TYPE_ORIENTATION[0] = event.values[0];
                TYPE_ORIENTATION[1] = event.values[1];
                TYPE_ORIENTATION[2] = event.values[2];
                break;
            }
            case Sensor.TYPE_GRAVITY: {
                TYPE_GRAVITY[0] = event.values[0];
                TYPE_GRAVITY[1] = event.values[1];
                TYPE_GRAVITY[2] = event.values[2];
                break;
            }
            case Sensor.TYPE_ACCELEROMETER: {
                TYPE_ACCELEROMETER[0] = event.values[0];
                TYPE_ACCELEROMETER[1] = event.values[1];
                TYPE_ACCELEROMETER[2] = event.values[2];
                break;
            }
        }
    }

    /**
     * Accuracy changes are ignored, so samples carry no accuracy information.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
