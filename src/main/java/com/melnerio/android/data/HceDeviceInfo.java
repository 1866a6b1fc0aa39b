/*
 * Builds a JSON device fingerprint from the manufacturer, model, product and a device ID. The one
 * static method needs a Context only to reach the telephony service.
 */
package com.melnerio.android.data;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import org.json.JSONObject;

public class HceDeviceInfo {

   private static final String TAG = "HCE";

   
   public static JSONObject getDeviceFingerPrint(Context context)
   {
      JSONObject deviceFingerPrint = new JSONObject();

      try {
         deviceFingerPrint.put("deviceManufacturer",
                 Build.MANUFACTURER);
         deviceFingerPrint.put("model",
                 Build.MODEL);
         deviceFingerPrint.put("product",
                 Build.PRODUCT);

         TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
         // The ID falls back to Build.SERIAL when the telephony ID is null or empty, and stays ""
         // with a warning logged if neither is available.
         String deviceId = "";
         if ((telephonyManager != null) && (telephonyManager.getDeviceId() != null)) {
            deviceId = telephonyManager.getDeviceId();
         }
         if(deviceId.isEmpty()) {
            if (Build.SERIAL != null) {
               deviceId = Build.SERIAL;
            }else {
               LorasLogUtil.w(TAG, "getDeviceFingerPrint() could not find a device ID.");
            }
         }
         deviceFingerPrint.put("deviceId",
                 deviceId);

      } catch (Throwable e) {
         LorasLogUtil.e(TAG, "getDeviceFingerPrint() exception: "+e);
      }

      return deviceFingerPrint;
   }

}
