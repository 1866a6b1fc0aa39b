/*
 * Requests a one-time verification code: the constructor starts a handshake with one server, then
 * sendVcodeApply posts a JSON body with the OTP type and pin to a second server and turns the
 * asynchronous reply into a result code for the caller's callback. The reply handler reads
 * mVcodeRet when the reply arrives, so each reply goes to whichever callback was stored last.
 */
package com.selroza.mobilecert;

import android.content.Context;
import android.util.Log;

import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.securehttp.SecureHttpHandler;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileCertVCodeProcessor {
	private SecureHttpHandler httpHandler;
	private String mJdPin;
	private String HANDSHAKSERVER;
	private String CERTSERVER;
	private static final String TAG = "MobileCertVCodeHandle";
	static final String TYPE = "type";
	static final String OTPTYPE = "00001";
	static final String JDPIN = "jdpin";
	MobileCertRetCallback mVcodeRet;

	public MobileCertVCodeProcessor(Context context, String jdPin) {
		mJdPin = jdPin;
		httpHandler = new SecureHttpHandler(context);
		CERTSERVER = "http://aks.mobilecert.example/cert";
		HANDSHAKSERVER = "http://aks.mobilecert.example/handshake";
		// The handshake is issued once, here, before any sendVcodeApply call can send data.
		httpHandler.handshakeToServer(HANDSHAKSERVER);
	}

	SecureHttpHandler.secureHttpRetCallback callback = new SecureHttpHandler.secureHttpRetCallback() {
		@Override
		public void getResultMessage(JDJRResultMessage resultMessage) {
			// "00000" marks transport success; every result passed on carries an empty payload and
			// only a code.
			if (resultMessage.getErrorCode().equals("00000")) {
				try {
					JSONObject json = new JSONObject(new String(resultMessage.getResult()));
					// A missing key makes org.json throw JSONException, including the respdata
					// lookup while logging, which yields "22044" instead of "22045".
					if (json.getBoolean("issuccess")) {
						if ("vcode".equals(json.getString("action"))) {
							mVcodeRet.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "00000"));
						} else {
							LorasLogUtil.e(TAG, "handleCertVCode failed:" + json.getString("respdata"));
							mVcodeRet.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "22045"));
						}

					} else {
						LorasLogUtil.e(TAG, "handleCertVCode failed:" + json.getString("respdata"));
						mVcodeRet.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "22045"));
					}
				} catch (JSONException e) {
					LorasLogUtil.e(TAG, "JSONException :" + e.getMessage());
					e.printStackTrace();
					mVcodeRet.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "22044"));
				}

			} else {
				// On transport failure, the handler's result bytes become the error code string.
				mVcodeRet.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), new String(resultMessage.getResult())));
				Log.e(TAG, "SecureHttpHandler failed:" + new String(resultMessage.getResult()));
			}
		}
	};

	public void sendVcodeApply(MobileCertRetCallback ret) {
		// Stored before sending so the reply handler has a target.
		mVcodeRet = ret;
		JSONObject json = new JSONObject();
		try {
			json.put(TYPE, OTPTYPE);
			json.put(JDPIN, mJdPin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		httpHandler.secureSendDataToServer(json.toString(), CERTSERVER, callback);
	}
}
