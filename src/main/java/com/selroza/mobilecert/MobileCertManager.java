/*
 * Looks in CryptoUtils for a certificate stored under the user's pin and its MD5. If there is
 * none, it builds a P10 request, wraps it in JSON with the caller's business data, handshakes with
 * the cert server through SecureHttpHandler and sends the request, then parses the reply and
 * imports the certificate into CryptoUtils. Each path ends in one call to the caller's
 * MobileCertRetCallback: the early answers come on the caller's thread, the later ones on the pool
 * thread that ran the request.
 */
package com.selroza.mobilecert;

import android.content.Context;

import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.securehttp.SecureHttpHandler;
import com.selroza.tools.JDJRSecureUtils;
import com.selroza.tools.StringTools;
import com.talrinor.platform.CryptoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes sure the user holds a mobile certificate in CryptoUtils, applying for one at the
 * mobile-cert server when not.
 */
public class MobileCertManager {
	private static final String TAG = "MobileCertManager";
	/**
	 * Sent as the request's type field.
	 */
	static final String CERTTYPE = "00002";
	private Context mContext;
	private CryptoUtils mCryptoUtils;
	private String HANDSHAKSERVER;
	private String CERTSERVER;

	private MobileCertManager(Context context) {
		mContext = context;
		mCryptoUtils = CryptoUtils.newInstance(context);
		// Both server addresses are fixed in the constructor, and each newInstance call builds a
		// new manager.
		CERTSERVER = "http://aks.mobilecert.example/cert";
		HANDSHAKSERVER = "http://aks.mobilecert.example/handshake";
	}

	public static MobileCertManager newInstance(Context context) {
		return new MobileCertManager(context);
	}

	/**
	 * Answers "00000" at once when the user holds a certificate. Otherwise sends a new key's
	 * request with the caller's data to the server and stores the certificate it returns, then
	 * answers "00000" on the pool thread; a refusal answers the server's respcode, a reply that
	 * cannot be read 22044, a failed request the handler's code.
	 */
	public void checkApplyCertWithA2(String bizType, String userInfoJson, String commonJson,
			final String jdPin, String refer, final MobileCertRetCallback callback) {
		// This MD5 of jdPin is the second argument to every CryptoUtils call below, so
		// getCertificate, generateP10 and importCertificate all address the same entry.
		final String md5 = StringTools.getMD5(jdPin);
		// The 5-character status decides the path: "00000" means a certificate is already stored,
		// so no request is made.
		String certCode = new String(JDJRSecureUtils.getErrorCode(mCryptoUtils.getCertificate(jdPin, md5, null)));
		if (certCode.equals("00000")) {
			callback.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "00000"));
			return;
		}
		byte[] p10 = mCryptoUtils.generateP10(jdPin, md5, null);
		String p10Code = new String(JDJRSecureUtils.getErrorCode(p10));
		// A failed P10 generation passes its own status code straight to the callback, and nothing
		// is sent.
		if (!p10Code.equals("00000")) {
			callback.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), p10Code));
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put(MobileCertVCodeProcessor.TYPE, CERTTYPE);
			json.put(MobileCertVCodeProcessor.JDPIN, jdPin);
			json.put("biztype", bizType);
			json.put("userinfo", userInfoJson);
			json.put("common", commonJson);
			json.put("refer", refer);
			// The p10 field carries the getRetData part of the generated result as text.
			json.put("p10", new String(JDJRSecureUtils.getRetData(p10)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SecureHttpHandler httpHandler = new SecureHttpHandler(mContext);
		// Only starts the handshake; the send below captures its pending answer and waits for it,
		// so the order matters, because a send made first would go out without a Session header.
		httpHandler.handshakeToServer(HANDSHAKSERVER);
		httpHandler.secureSendDataToServer(json.toString(), CERTSERVER, new SecureHttpHandler.secureHttpRetCallback() {
			@Override
			public void getResultMessage(JDJRResultMessage resultMessage) {
				// A failed request passes on the handler's message unchanged: NET_ERROR as the
				// code and the failure text as the result.
				if (!resultMessage.getErrorCode().equals("00000")) {
					LorasLogUtil.e(TAG, "SecureHttpHandler failed:" + new String(resultMessage.getResult()));
					callback.getMobileCertResultMessage(resultMessage);
					return;
				}
				try {
					JSONObject reply = new JSONObject(new String(resultMessage.getResult()));
					// getBoolean throws JSONException when issuccess is missing or not a boolean,
					// which leads to the 22044 answer.
					if (!reply.getBoolean("issuccess")) {
						LorasLogUtil.e(TAG, "apply cert refused:" + reply.getString("respdata"));
						callback.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), reply.getString("respcode")));
						return;
					}
					// The callback gets importCertificate's own status, so a failed import is not
					// reported as "00000".
					byte[] stored = mCryptoUtils.importCertificate(jdPin, md5, null, reply.getString("respdata"));
					callback.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), new String(JDJRSecureUtils.getErrorCode(stored))));
				} catch (JSONException e) {
					LorasLogUtil.e(TAG, "JSONException :" + e.getMessage());
					callback.getMobileCertResultMessage(new JDJRResultMessage("".getBytes(), "22044"));
				}
			}
		});
	}
}
