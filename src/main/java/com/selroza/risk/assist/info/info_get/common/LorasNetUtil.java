/*
 * Performs blocking HTTP GET and POST calls with Apache HttpClient and returns the response body
 * as bytes. Each call builds a fresh client through getNewHttpClient, so no connections or
 * settings carry over between calls. For a non-empty URL the JSON post never returns null: it
 * returns either the body or ASCII text starting with "LorasNetUtilError", which LorasHttpUtil
 * checks for. The GET and the form post return null on any non-200 status or error instead.
 * isConnect reports whether an active network is up.
 */
package com.selroza.risk.assist.info.info_get.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class LorasNetUtil {

	private static final String TAG = "LorasNetUtil";
	/**
	 * These defaults are used only by the two-argument httpPost: 3 s to connect and 1 s for socket
	 * reads.
	 */
	private static final int MILLIS_CONNECTION_TIMEOUT = 3 * 1000;
	private static final int MILLIS_SOCKET_TIMEOUT = 1 * 1000;

	// 提交Get请求
	public static byte[] httpGet(String urls) {
		byte[] bs = null;
		// A null or empty URL returns null without sending a request.
		if (urls != null && urls.length() != 0) {
			HttpClient client = getNewHttpClient();
			HttpGet get = new HttpGet(urls);
			HttpResponse response;
			try {
				response = client.execute(get);
				// Any status other than 200 leaves bs null and discards the body.
				if (response.getStatusLine().getStatusCode() == 200) {
					bs = EntityUtils.toByteArray(response.getEntity());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				bs = null;
			}
		}
		return bs;
	}

	// 提交post请求.JSON
	public static byte[] httpPost(String url, String JsonStr) {
		return httpPost(url, JsonStr, MILLIS_CONNECTION_TIMEOUT,
				MILLIS_SOCKET_TIMEOUT);
	}

	public static byte[] httpPost(String url, String JsonStr, int c_timeout,
			int s_timeout) {
		byte[] bs = null;
		// The only path that returns null; every other outcome yields bytes.
		if (url == null || url.length() == 0) {
			return bs;
		}

		try {
			DefaultHttpClient client = getNewHttpClient();
			client.getParams().setParameter(
					"http.connection.timeout", c_timeout); // 设置连接超时时间
			client.getParams().setParameter("http.socket.timeout",
					s_timeout); // 设置请求超时时间

			// Retries up to 3 times on I/O failure, including when the request had already been
			// sent.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

			HttpPost post = new HttpPost(url);

			// The body is encoded as UTF-8, which matches the charset named in the Content-type
			// header.
			StringEntity se = new StringEntity(JsonStr, "UTF-8");
			post.setEntity(se);
			post.setHeader("Accept", "application/json");
			post.setHeader("Content-type", "application/json;charset=utf-8");
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {

				// Example: a 404 reply yields "LorasNetUtilError:StatusCode404".
				bs = ("LorasNetUtilError:StatusCode"+response.getStatusLine().getStatusCode()).getBytes();

			} else {

				HttpEntity entity = response.getEntity();
				if (entity == null) {
					bs = "LorasNetUtilError:NullRespond".getBytes();
				} else {
					bs = EntityUtils.toByteArray(entity);
				}
			}
		} catch (Throwable e) {
			// Catches Throwable, so even errors such as OutOfMemoryError become this marker
			// instead of propagating.
			bs = "LorasNetUtilError:Exception".getBytes();
		}

		return bs;
	}

	public static byte[] httpPost(String url, List<NameValuePair> postParam) {
		byte[] b = null;

		if (url == null || url.length() == 0) {
			return null;
		}

		HttpClient client = getNewHttpClient();
		// 设置请求头
		HttpPost request = new HttpPost(url);
		try {
			// Form-encodes the name/value pairs; a failure here or in execute returns null.
			request.setEntity(new UrlEncodedFormEntity(postParam));
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/x-www-form-urlencoded");
			// 由客户端执行(发送)Post请求
			HttpResponse response = client.execute(request);
			// 从响应对象当中取出entity
			// 将entity当中的数据转换为字节数组
			if (response.getStatusLine().getStatusCode() == 200) {
				b = EntityUtils.toByteArray(response.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
			b = null;
		}

		return b;
	}

	private static DefaultHttpClient getNewHttpClient() {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			// Maps http to port 80 and https to port 443; https uses the platform's default SSL
			// socket factory.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https",
					SSLSocketFactory.getSocketFactory(), 443));

			// The thread-safe manager lets the client be used from several threads.
			ClientConnectionManager cm = new ThreadSafeClientConnManager(
					params, registry);
			return new DefaultHttpClient(cm, params);
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure while building the configured client falls back to a default client
			// without these parameters.
			return new DefaultHttpClient();
		}
	}

	public static boolean isConnect(Context context) {
		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				// Returns true only when an active network exists, reports itself connected and is
				// in state CONNECTED; a missing service or any exception gives false.
				if (networkInfo != null && networkInfo.isConnected()) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
			Log.v("orion", e.toString());
		}

		return false;
	}

}
