/*
 * Asks a remote service to render a PDF into images. pdfViewer posts the pin and file url as JSON,
 * and callback reports OK with the returned respmsg as the image path, or SERVER_ERROR on any
 * failure. The observer is kept in a field, so the reply goes to the observer of the latest call.
 */
package com.selroza.pdf;

import android.content.Context;

import com.selroza.pdf.JDJRPDFObserver.ResultMsg;
import com.selroza.securehttp.JDJRResultMessage;
import com.selroza.securehttp.SecureHttpHandler;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.uploadfile.engine.UploaderManager;

import org.json.JSONException;
import org.json.JSONObject;

public class JDJRPDFViewer {

	static final String TAG = JDJRPDFViewer.class.getName();
	private final static String JDPIN = "jdpin";
	private final static String URL = "url";

	JDJRPDFObserver mObserver;
	private String GENERATE_IMAGE_ADDR;

	private SecureHttpHandler httpHandler;
	private UploaderManager mUploadMgr;
	private Context mContext;

	public JDJRPDFViewer(Context context) {
		mContext = context;
		mUploadMgr = new UploaderManager(mContext);
		httpHandler = new SecureHttpHandler(mContext);
		GENERATE_IMAGE_ADDR = "http://pdf-sign.example/pdf/generatepdfimage";
	}

	public void pdfViewer(String jdpin, String url, JDJRPDFObserver observer) {

		mObserver = observer;
		// observer must be non-null, since the parameter error is reported through it.
		if (null == jdpin || 0 == jdpin.length() || null == url
				|| 0 == url.length()) {
			mObserver.done(JDJRPDFObserver.State.PARAMETER_ERROR, null, null);
			return;
		}

		JSONObject jsonObj = new JSONObject();
		try {
			// Unlike the signer, jdpin is sent as given, not Base64-encoded.
			jsonObj.put(JDPIN, jdpin);
			jsonObj.put(URL, url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpHandler.secureSendDataToServer(jsonObj.toString(),
				GENERATE_IMAGE_ADDR, callback);
	}

	SecureHttpHandler.secureHttpRetCallback callback = new SecureHttpHandler.secureHttpRetCallback() {

		@Override
		public void getResultMessage(JDJRResultMessage msg) {
			if (msg.getErrorCode().equals("00000")) {
				String receiveData = new String(msg.getResult());
				if (receiveData.length() == 0) {
					mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, null, null);
					return;
				}
				try {
					JSONObject response = new JSONObject(receiveData);
					String respCode = response.getString("respcode");
					// respmsg is read before respcode is checked, so a reply without respmsg ends
					// in SERVER_ERROR through the JSONException even when respcode is "0".
					String imagepath = response.getString("respmsg");
					if (respCode == null || 0 == respCode.length()
							|| !respCode.equals("0")) {
						mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, null, null);
						return;
					}
					LorasLogUtil.i(TAG, "imagepath = " + imagepath);
					mObserver.done(JDJRPDFObserver.State.OK, new ResultMsg(
							respCode, imagepath), null);
				} catch (JSONException e) {
					e.printStackTrace();
					mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, null,
							null);
					return;
				}

			} else {
				// resMsg is built only for the log line; on a transport failure the observer gets
				// SERVER_ERROR with null details.
				JDJRResultMessage resMsg = new JDJRResultMessage(("")
						.getBytes(), new String(msg.getResult()));
				LorasLogUtil.e(TAG, "SecureHttpHandler failed:" + resMsg);
				mObserver.done(JDJRPDFObserver.State.SERVER_ERROR, null, null);
				return;
			}
		}

	};
}
