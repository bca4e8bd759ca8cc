/*
 * Fetches the text for a URL through DataService's searchData on an AsyncTask background thread.
 * It then reports the outcome to the caller's Handler as a message whose what is the caller's suc
 * or err code. Each method wraps the URL in a MessageUnit with an empty parameter map. Two methods
 * hand back the raw string. The other two parse a JSON array into a list of maps with
 * JsonUtils.jsonToMap and give it to an AsyncTaskListener before sending suc, so a Handler
 * reacting to suc sees data the listener has already processed.
 */
package com.zenromex.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.service.DataService;
import com.zenromex.service.MessageUnit;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncTaskUnit {



	/**
	 * Only a null result counts as failure here: an empty string still reaches the listener and is
	 * sent with suc as the message obj.
	 */
	public static void getStringFormServiceDoLister(final Handler handler,
													final String url, final int suc, final int err,
													final AsyncTaskListener listener) {
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				String result = null;
				try {
					// The anonymous HashMap subclass is just an empty parameter map; its
					// serialVersionUID only satisfies Serializable for the subclass.
					MessageUnit mu = new MessageUnit(url,
							new HashMap<String, String>() {
								private static final long serialVersionUID = 1L;
							});
					result = DataService.getInstance().searchData(mu);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (null == result) {
					handler.obtainMessage(err).sendToTarget();
				} else {
					listener.disposeToString(result);
					handler.obtainMessage(suc, result).sendToTarget();
				}
			}
		}.execute();
	}


	/**
	 * Unlike the listener variant, an empty string is also sent as err; on success the string
	 * travels as the message obj.
	 */
	public static void getStringFormService(final Handler handler,
			final String url, final int suc, final int err) {
		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				String result = null;
				try {
					MessageUnit mu = new MessageUnit(url,
							new HashMap<String, String>() {
								private static final long serialVersionUID = 1L;
							});
					result = DataService.getInstance().searchData(mu);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (null == result || result.length() < 1) {
					handler.obtainMessage(err).sendToTarget();
				} else {
					handler.obtainMessage(suc, result).sendToTarget();
				}
			}
		}.execute();
	}

	// 根据接口，解析返回的JSON数据，数组形式，并用监听，在调用页面实现
	public static void getDataToArrayByListener(final Handler handler,
												final String url, final int suc, final int err,
												final AsyncTaskListener listener) {
		// Here err is sent from doInBackground itself, and onPostExecute sends suc only for a
		// non-empty list, so an empty array such as [] yields neither suc nor err.
		new AsyncTask<Integer, Integer, List<Map<String, Object>>>() {
			@Override
			protected List<Map<String, Object>> doInBackground(Integer... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				try {
					MessageUnit mu = new MessageUnit(url,
							new HashMap<String, String>() {
								private static final long serialVersionUID = 1L;
							});
					String result = DataService.getInstance().searchData(mu);// 调用接口返回数据
					// 判断返回的数据是否为空
					if (null == result || result.length() < 1) {
						handler.obtainMessage(err).sendToTarget();
						list = null;
					} else {
						JSONArray ja = new JSONArray(result);
						for (int i = 0; i < ja.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							// Each element is turned back into its string form and parsed again,
							// so an element that is not an object makes the JSONObject constructor
							// throw and ends in the catch.
							JSONObject jb = new JSONObject(ja.get(i) + "");
							map = JsonUtils.jsonToMap(jb);
							list.add(map);
						}
					}

				} catch (Exception e) {
					// A parse failure also yields null and sends err the same way, so suc is not
					// sent.
					handler.obtainMessage(err).sendToTarget();
					list = null;
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				if (null != result && result.size() > 0) {
					listener.disposeToAarray(result);
					handler.obtainMessage(suc).sendToTarget();
				}
			}
		}.execute();
	}


	// 根据接口，解析返回的JSON数据，数组形式，并用监听，在调用页面实现
	public static void getJsonDataPaseToArray(final Context context,
											  final Handler handler, final String url, final int suc,
											  final int err, final AsyncTaskListener listener) {
		new AsyncTask<Integer, Integer, List<Map<String, Object>>>() {
			@Override
			protected List<Map<String, Object>> doInBackground(Integer... params) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				// With no network nothing is fetched, and err is sent with no obj.
				if (NetworkUtils.isNetworkAvailable(context)) {
					try {
						MessageUnit mu = new MessageUnit(url,
								new HashMap<String, String>() {
									private static final long serialVersionUID = 1L;
								});
						String result = DataService.getInstance().searchData(mu);// 调用接口返回数据
						Map<String, String> envelope = JsonUtils.parseJson(result);
						// Only an envelope whose IsSuccess is the string "true" has its
						// ReturnObject parsed; any other envelope leaves the list empty, and
						// onPostExecute still passes that empty list to the listener and sends
						// suc.
						if ("true".equals(envelope.get("IsSuccess"))) {
							JSONArray ja = new JSONArray(
									envelope.get("ReturnObject"));
							for (int i = 0; i < ja.length(); i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								// The cast throws for an element that is not a JSONObject, which
								// lands in the catch and sends err with the text.
								JSONObject jb = (JSONObject) (ja.get(i));
								map = JsonUtils.jsonToMap(jb);
								list.add(map);
							}
						}

					} catch (Exception e) {
						// Some callers show err's obj as a toast, so it carries the same text as
						// HttpUtils' failures.
						handler.obtainMessage(err, "您的网络有点慢哦").sendToTarget();
						list = null;
					}
				} else {
					handler.obtainMessage(err).sendToTarget();
					list = null;
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				if (null != result) {
					listener.disposeToAarray(result);
					handler.obtainMessage(suc).sendToTarget();
				}
			}
		}.execute();
	}

}
