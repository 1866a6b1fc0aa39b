/*
 * Uploads a local file by HTTP POST on a shared thread pool and reports a RetState to an
 * UploaderObserver. upload queues a HttpFileTask. The task opens a connection, streams the file as
 * the request body, and on HTTP 200 reads the reply and hands it to decodeRespMsg. decodeRespMsg
 * splits off a 344-character signature, checks it against the embedded certificate through
 * CryptoUtils, and maps the JSON respcode to OK or SERVER_ERROR. Only socket timeouts are retried,
 * up to NET_TRY_CONN_TIMES attempts. Every task ends with exactly one done call on the observer.
 */
package com.selroza.uploadfile.engine;

import android.content.Context;

import com.selroza.dns.RealTimeThreadPool;
import com.selroza.risk.assist.info.info_get.common.LorasLogUtil;
import com.selroza.uploadfile.engine.UploaderObserver.RetState;
import com.selroza.uploadfile.engine.UploaderObserver.State;
import com.talrinor.platform.CryptoUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UploaderEngine {
	// 接口配置常量
	private static final int TIME_OUT = 20 * 1000;
	private static final String LOG_TAG = "UploaderEngine";
	/**
	 * Total attempts allowed. The count is used up only by socket timeouts.
	 */
	private static final int NET_TRY_CONN_TIMES = 5;
	private Context mContext;
	
   
	
	public UploaderEngine(Context context) {
		mContext = context;
	}

	/**
	 * Overridable hook that openConnection uses to get the connection before configuring it.
	 */
	protected HttpURLConnection createConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}	
	
	private HttpURLConnection openConnection(String strUrl) throws IOException {
		// The boundary appears only in the Content-Type header. HttpFileTask writes the raw file
		// bytes as the body.
		final String BOUNDARY = "*****";
		URL url = new URL(strUrl);
		HttpURLConnection conn;
		try {
			conn = createConnection(url);
		} catch (IOException e) {
			throw e;
		}
		// Both timeouts are 20 s. When either expires, the result is the SocketTimeoutException
		// that HttpFileTask retries.
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "utf-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + BOUNDARY);
		
		return conn;
	}
	
	/**
	 * Returns at once. The result arrives on a pool thread through delivery.done, not on the
	 * caller's thread.
	 */
	public void upload(String file, String url, UploaderObserver delivery) {
		RealTimeThreadPool.getInstance().execute(new HttpFileTask(file, url, delivery));
	}
	

	/**
	 * Close failures are printed and swallowed, so cleanup in finally never replaces the upload's
	 * outcome.
	 */
	private void closeSilently(Closeable obj) {
		if (obj != null) {
			try {
				obj.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private RetState decodeRespMsg(String retStr) {
		/**
		 * 解析result
		 */
		CryptoUtils cryptoUtils = CryptoUtils.newInstance(mContext);
		RetState retState = null;
		String verifyContent = null;
		
		// An empty or missing body is reported as PARAMETER_ERROR with no codes.
		if (retStr == null || retStr.length() == 0) {// 无此参数
			retState = new RetState(State.PARAMETER_ERROR, null, null);
			return retState;
		}
		// The first 344 characters are the signature and the rest is the signed JSON. For example,
		// a 400-character body splits into a 344-character signature and a 56-character JSON. A
		// body of 344 characters or fewer yields SERVER_ERROR.
		if(retStr != null && retStr.length() > 344){
			String verifyResultStr = retStr.substring(0, 344);
			verifyContent = retStr.substring(344);
			LorasLogUtil.i(LOG_TAG, "verifyServerP1Data source ="
					+ verifyContent + ",,,,p1=" + verifyResultStr);
			
			String certString = "MIIEhzCCA2+gAwIBAgIUb9PENTGiiBPWjL8R43mOe8tiG1swDQYJKoZIhvcNAQEFBQAwXjEYMBYGA1UEAwwPV2FuZ1lpbiBVc2VyIENBMR8wHQYDVQQLDBZXYW5nWWluIFNlY3VyaXR5Q2VudGVyMRQwEgYDVQQKDAtXYW5nWWluLmNvbTELMAkGA1UEBhMCQ04wHhcNMTcwNzI2MDIzODA0WhcNMTgwNzI2MDIzODA0WjBjMQswCQYDVQQLDAJqcjELMAkGA1UECgwCamQxJDAiBgkqhkiG9w0BCQEWFXd5d2FuZ3RpZWNoZW5nQGpkLmNvbTEhMB8GA1UEAwwYQUtTKFBVQkxJQykoQUtTMDAwMDBBS1MpMIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEA4YeUWdrlIHTum9Pi/NdRcg981sfYWLeRwfpB5pIpqjc5UXvYn4i2RdeeYX965xmifxxtK8rqCrhg8fgrJfuykMxiBWlPg4fdjndAC1LuDmdQUGnQiytBpqGLfRNCbUobz61BDNB1m6mzr/QzpdmGz/zf28ml/cKhHVHOsSyzWA4Rfpxrt5lQ7uX5ixZ9gtc7bnJzEZm1EMHgP++Svfg9mXvDU/sDaoaaDBVD78BPeLT7wdX3GGFz8tO1okFz3uykd1prEYIzABG2Kw9VSFeqjcFxTne4fP7yvNO5zwmjzGD4vvHKUUOudzTFOA/xWaWNgpzzWXx+Ly1T6zdq/RCu3QIBA6OCATgwggE0MAkGA1UdEwQCMAAwCwYDVR0PBAQDAgTwMGwGA1UdLgRlMGMwYaBfoF2GW2h0dHA6Ly90b3BjYS5kLmNoaW5hYmFuay5jb20uY24vcHVibGljL2l0cnVzY3JsP0NBPTFFRTQ1QjcxNkQwOUE0OTI4MkIxMzQ2QTJDQzNDNjI3MzExMzgwRUIwbAYDVR0fBGUwYzBhoF+gXYZbaHR0cDovL3RvcGNhLmQuY2hpbmFiYW5rLmNvbS5jbi9wdWJsaWMvaXRydXNjcmw/Q0E9MUVFNDVCNzE2RDA5QTQ5MjgyQjEzNDZBMkNDM0M2MjczMTEzODBFQjAfBgNVHSMEGDAWgBQIrG8B7ru+w5RXOmnV3H+vfhy04DAdBgNVHQ4EFgQU2ANXt2VNVFykKkkP7qOzEzs+AVIwDQYJKoZIhvcNAQEFBQADggEBABT6RpA8S1dbwRreohU8q8yRCARjAKAlZYqQBPV3vdSu7YXxuIKV2adhOyasVadpeMNNsMQmtQxN93n+uo7OJH/HB/1PYGM8bGv0qHuNGX5B90UZeJSQxYjYuGrQJQd24bVRRZuaeEIC7Gkq6zI52APt/TiLtvga7UC+iSmtN8Q/OkN+fQBpexDX4iInyG/lUXrXZ69SiJw2u1WnrPMDHbjOaoocEWwZdhqjOSVDz0t40IrtHc/TQERNHTAlBsm5EqQMEiThIgEkJjFUc+Y0AMrHr9KbODgDGAcH1EcdMMM4FbF6yd0TiGIxFnqngcKFet52lxo+5L/VsSQrFhxUohM=";
			
			byte[] serverCertByte = certString.getBytes();
			// Only returned bytes that read "00000" count as verified. Any other code gives
			// SERVER_ERROR with null codes.
			byte[] verifyResult = cryptoUtils.verifyP1SignMsg(serverCertByte, 672,
					verifyContent.getBytes(), verifyResultStr.getBytes());
			
			if (new String(verifyResult).equals("00000")) {
				try {
					LorasLogUtil.i(LOG_TAG, "verifyContent=" + verifyContent);
					// getString throws JSONException when respcode or respmsg is missing, which
					// leads to SERVER_ERROR with null fields.
					JSONObject jsonObj = new JSONObject(verifyContent);
					String respCode = jsonObj.getString("respcode");
					String respMsg = jsonObj.getString("respmsg");
					// Only the string "0" means OK. Any other code is kept, together with the
					// server's message, in SERVER_ERROR.
					if (respCode != null && respCode.equals("0")) {
						retState = new RetState(State.OK, respCode, respMsg);
					} else {
						retState = new RetState(State.SERVER_ERROR, respCode, respMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					retState = new RetState(State.SERVER_ERROR, null, null);
					return retState;
				}
			} else {
				retState = new RetState(State.SERVER_ERROR, null, null);
				return retState;
			}
			
		}else{
			retState = new RetState(State.SERVER_ERROR, null, null);
			return retState;
		}
		return retState;
	}
	
	
	private class HttpFileTask implements Runnable {
		private String mFile;
		private String mUploadUrl;
		private UploaderObserver mDelivery = null;
		/**
		 * Held in a field so the finally block can close it after each attempt. Every attempt
		 * assigns a new stream.
		 */
		private DataOutputStream mOutputStream;

		public HttpFileTask(String file, String url, UploaderObserver delivery) {
			mFile = file;
			mUploadUrl = url;
			mDelivery = delivery;
		}

		@Override
		public void run() {
			// Decremented only by timeouts. It is set to 0 to stop retrying after failures where a
			// retry cannot help.
			int netTryTimes = NET_TRY_CONN_TIMES;
			boolean ret = false;
			do {
				HttpURLConnection connection = null;
				FileInputStream fileInputStream = null;
				try {
					connection = openConnection(mUploadUrl);
					// A null or empty path, or no connection, reports PARAMETER_ERROR without
					// retrying.
					if (mFile != null && mFile.length() != 0
							&& connection != null) {
						
						mOutputStream = new DataOutputStream(
								connection.getOutputStream());

						fileInputStream = new FileInputStream(mFile);
						
						int len = 0;
						byte[] data = new byte[1024*4];
						// Copies the file in 4 KB chunks. The whole file is sent before the
						// response code is read.
						while ((len = fileInputStream.read(data)) != -1) {
							mOutputStream.write(data,0,len);
						}
						
						mOutputStream.flush();

						StringBuffer sb = new StringBuffer();
						// Any status other than 200 reports REQUEST_FAILED and returns without
						// retrying. The finally block still runs.
						if (connection.getResponseCode() == 200) {// 如果返回成功，则为成功
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(
											connection.getInputStream()));
							String line;
							// readLine drops line breaks, so decodeRespMsg counts its 344
							// characters over the body with newlines removed.
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							LorasLogUtil.i(LOG_TAG, "sb===" + sb.toString());
							RetState retState = decodeRespMsg(sb.toString());
							
							mDelivery.done(retState);
							ret = true;
							
						}else{
							mDelivery.done(new RetState(State.REQUEST_FAILED,
									null, null));
							ret = false;
							return;
						}
					}else{
						ret = false;
						// 没有可上传的文件，重试无意义
						netTryTimes = 0;
						mDelivery.done(new RetState(State.PARAMETER_ERROR, null, null));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// Raised by FileInputStream for a missing file. It is caught before the
					// general IOException because it is a subclass, and it reports BAD_URL without
					// retrying.
					mDelivery.done(new RetState(State.BAD_URL, null, null));
					ret = false;
					// 文件不存在，重试无意义
					netTryTimes = 0;
				} catch (IOException e) {
					e.printStackTrace();
					// For example, five timeouts in a row step netTryTimes 5->4->3->2->1->0.
					// done(IO_ERROR) is sent only on the fifth, and earlier timeouts start another
					// pass.
					if (e instanceof SocketTimeoutException) {
						netTryTimes--;
						ret = false;
						if (netTryTimes == 0) {
							mDelivery.done(new RetState(State.IO_ERROR, null, null));
						}
						LorasLogUtil.i(LOG_TAG, "socket timeout !  retry " + (NET_TRY_CONN_TIMES - netTryTimes) + " times." + e.toString());
					} else {
						ret = false;
						netTryTimes = 0;
						LorasLogUtil.i(LOG_TAG,
								"failed to do http req by " + e.toString());
						e.printStackTrace();

						// Any other IOException, including a malformed URL from openConnection,
						// reports BAD_URL immediately and ends the task.
						mDelivery.done(new RetState(State.BAD_URL, null, null));
						return;
					}
				} finally {
					// Runs after every attempt, including the return paths. It closes both streams
					// and disconnects before the next pass opens a new connection.
					closeSilently(fileInputStream);
					fileInputStream = null;
					closeSilently(mOutputStream);
					if (connection != null) {
						connection.disconnect();
					}
					if (netTryTimes > 0 && !ret) {
						LorasLogUtil.i(LOG_TAG, "retry to do http req ...  ");
					}
				}
			} while (netTryTimes > 0 && !ret);

		}
	}
}
