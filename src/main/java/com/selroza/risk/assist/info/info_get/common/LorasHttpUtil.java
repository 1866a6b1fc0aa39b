/*
 * Sends JSON POST requests off the calling thread and reports back through LorasHttpCallback. The
 * singleton checks the arguments and wraps each request in an AsyncTask that runs on a shared
 * thread pool. The task calls LorasNetUtil.httpPost in the background. Its returned body is then
 * sorted into success or a numbered failure on the main thread.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class LorasHttpUtil {

	/**
	 * Failure codes passed to the callback: 901 for an empty or missing body, 902 for bad
	 * arguments, 911 for an error marker from LorasNetUtil.
	 */
	private int FAIL_NULL_RESULT = 901;
	private int FAIL_ERROR_PARAM = 902;
	private int FAIL_HTTP_EXCEPTION = 911;
	
	
	private static LorasHttpUtil instance = new LorasHttpUtil();

	/**
	 * Because the queue is unbounded, at most the 15 core threads run and further tasks wait in
	 * the queue.
	 */
	private static Executor exec = new ThreadPoolExecutor(15, 50, 30,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private LorasHttpUtil() {

	}

	public static LorasHttpUtil getInstance() {
		return instance;
	}

	public void startHttpPostUsingJsonString(String jsonstr, String url,LorasHttpCallback callback) {
		// Default timeouts: 2 s to connect and 10 s on the socket.
		startHttpPostUsingJsonString(jsonstr, url, 2000, 10000, callback);
	}

	public void startHttpPostUsingJsonString(String jsonstr, String url,
			int c_timeout_millis, int s_timeout_millis,LorasHttpCallback callback) {
		// With a null callback nothing is sent and nothing is reported.
		if (callback != null) {
			if (url != null && url.length() > 0) {
				if(jsonstr!=null&&jsonstr.length() > 0){
					NetTask nt = new NetTask(jsonstr, url,
							c_timeout_millis, s_timeout_millis,callback);
					nt.executeOnExecutor(exec);
				}else{
					// Bad arguments are reported synchronously on the caller's thread, before any
					// task starts.
					callback.onFailInCurentThread(FAIL_ERROR_PARAM, "FAIL_ERROR_PARAM");
				}
			} else {
				callback.onFailInCurentThread(FAIL_ERROR_PARAM, "FAIL_ERROR_PARAM");
			}
		}
	}

	public void startHttpPostUsingJsonObject(JSONObject jsonObject, String url,
			LorasHttpCallback callback) {
		if (jsonObject == null) {
			callback.onFailInCurentThread(FAIL_ERROR_PARAM, "FAIL_ERROR_PARAM");
		} else {
			startHttpPostUsingJsonString(jsonObject.toString(), url, callback);
		}
	}

	private class NetTask extends AsyncTask<Void, Void, String> {
		private final String jsonstr;
		private final String url;
		private final int c_timeout;
		private final int s_timeout;
		private LorasHttpCallback callback;

		public NetTask(String jsonstr, String url, int c_timeout,
				int s_timeout, LorasHttpCallback callback) {
			this.callback = callback;
			this.url = url;
			this.jsonstr = jsonstr;
			this.c_timeout = c_timeout;
			this.s_timeout = s_timeout;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null && result.length() > 0) {
				// LorasNetUtil.httpPost turns a non-200 status, an empty entity and any exception
				// into text starting with this marker. A server body that contains the marker is
				// therefore also treated as a failure.
				if(result.contains("LorasNetUtilError")){
					callback.onFailInCurentThread(FAIL_HTTP_EXCEPTION, "FAIL_HTTP_EXCEPTION:"+result);
				}else{
					callback.onSuccess(result);
				}
			} else {
				callback.onFailInCurentThread(FAIL_NULL_RESULT, "FAIL_NULL_RESULT");
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			byte[] ret_bs = LorasNetUtil.httpPost(url, jsonstr, c_timeout,
					s_timeout);
			String ret_str = "";
			if (ret_bs != null) {
				ret_str = new String(ret_bs);
			} else {
				// The empty string returned here also reaches onPostExecute, so this case reports
				// FAIL_NULL_RESULT twice, once on each thread.
				callback.onFailInNetThread(FAIL_NULL_RESULT, "FAIL_NULL_RESULT");
			}
			return ret_str;
		}

	}

}
