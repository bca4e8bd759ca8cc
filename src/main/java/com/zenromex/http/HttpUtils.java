/*
 * Sends a POST on a new Thread through an Apache DefaultHttpClient and reports back through the
 * caller's Handler. The body is the text of the given value, encoded as UTF-8 with Content-Type
 * text/json. An HTTP 200 response sends a message with what set to suc and the body as obj. Any
 * exception, a timeout included, sends err with a fixed text as obj. The methods differ in their
 * read timeouts and in what err carries for a non-200 status. Messages are posted from the worker
 * thread and handled on the Handler's own thread.
 */
package com.zenromex.http;

import android.os.Handler;

import com.zenromex.tool.unit.LogUtil;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HttpUtils {

	/**
	 * Waits up to 5000 ms to connect and 5000 ms on a read; a non-200 status sends err with a null
	 * obj and leaves the response body unread.
	 */
	public static void doPostByThread(final String url, final int suc,
			final int err, final Handler handler, final JSONObject jb) {

		new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPostRequest = new HttpPost(url);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 5000);
					httpPostRequest.setEntity(new StringEntity(jb.toString(),
							"UTF-8"));
					httpPostRequest.setHeader("Content-Type", "text/json");
					// execute blocks this worker thread until the response arrives or a timeout
					// throws.
					HttpResponse httpResponse = httpClient
							.execute(httpPostRequest);
					LogUtil.e("HttpUtils",
							"====="
									+ httpResponse.getStatusLine()
											.getStatusCode());
					if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						String reusult = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						handler.obtainMessage(suc, reusult).sendToTarget();
					} else {
						handler.obtainMessage(err, null).sendToTarget();
					}
					// The URL is logged only after a response was handled; an exception skips this
					// line.
					LogUtil.i("HttpUtils", "url=====" + url);
				} catch (Exception e) {
					handler.obtainMessage(err, "您的网络有点慢哦").sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * Same as the JSONObject overload, except that a read may wait 10000 ms and the body is the
	 * pair's toString text (name=value) rather than a JSON document.
	 */
	public static void doPostByThread(final String url, final int suc,
			final int err, final Handler handler, final BasicNameValuePair jb) {

		new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPostRequest = new HttpPost(url);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
					httpClient.getParams().setParameter(
							CoreConnectionPNames.SO_TIMEOUT, 10000);
					httpPostRequest.setEntity(new StringEntity(jb.toString(),
							"UTF-8"));
					httpPostRequest.setHeader("Content-Type", "text/json");
					HttpResponse httpResponse = httpClient
							.execute(httpPostRequest);
					LogUtil.e("HttpUtils",
							"====="
									+ httpResponse.getStatusLine()
											.getStatusCode());
					if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						String reusult = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8");
						handler.obtainMessage(suc, reusult).sendToTarget();
					} else {
						handler.obtainMessage(err, null).sendToTarget();
					}
					LogUtil.i("HttpUtils", "url=====" + url);
				} catch (Exception e) {
					handler.obtainMessage(err, "您的网络有点慢哦").sendToTarget();
				}
			}
		}).start();

	}

	/**
	 * Keeps the 5000 ms connect and 10000 ms read limits, set through HttpConnectionParams, but on
	 * a non-200 status it reads the response body and sends it as err's obj, so a handler of err
	 * may get server text as well as the fixed failure message.
	 */
	public static void doPostByJs(final String url, final int suc,
			final int err, final Handler handler, final JSONStringer js) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpParams httpParams = httpClient.getParams();
					HttpConnectionParams
							.setConnectionTimeout(httpParams, 5000); // 设置连接超时
					HttpConnectionParams.setSoTimeout(httpParams, 10000); // 设置请求超时
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(new StringEntity(js.toString(), "UTF-8"));
					httppost.setHeader("Content-Type", "text/json");
					HttpResponse response = httpClient.execute(httppost);
					LogUtil.e("HttpUtils",
							"=====" + response.getStatusLine().getStatusCode());
					if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						String reusult = EntityUtils.toString(response.getEntity(), "UTF-8");
						handler.obtainMessage(suc, reusult).sendToTarget();
					} else {
						String reusult = EntityUtils.toString(response.getEntity(), "UTF-8");
						handler.obtainMessage(err, reusult).sendToTarget();
					}
					LogUtil.e("HttpUtils"," url=====" + url);
				} catch (Exception e) {
					handler.obtainMessage(err, "您的网络有点慢哦").sendToTarget();
				}
			}
		}).start();

	}

}
