/*
 * Startup screen that starts JPush, gets the server address, fills the local table of interface
 * URLs and then opens the next screen. onCreate posts CityCode to BASE_IP. On success the reply is
 * AES-decrypted and saved as the IP; on failure the stored IP is kept. initCount then reads the
 * launch counter. If fewer than 63 URLs are stored, checkUrlIsDownload fetches the list.
 * checkEnterlaoding sends a first launch to LoadingActivity and later launches to
 * MainMenuActivity.
 */
package com.zenromex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.zenromex.dao.HttpUrlSQL;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.LogUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.message.BasicNameValuePair;

public class WelcomeActivity extends BaseActivity {
	private final int DOWNLOAD_ERR = 99;
	private final int DOWNLOAD_URL_SUC = 0;
	private HttpUrlSQL sql = null;
	private SharedPreferences preferences;
	/**
	 * preferences is set only in initCount, which runs before every path that reaches
	 * checkEnterlaoding.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		// 初始化极光推送
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		try {
			BasicNameValuePair cityCode = new BasicNameValuePair("CityCode",UserData.getCityCode(getApplicationContext()));
				String url = HttpUrlUnit.BASE_IP;
				// Codes 55 and 63 are the success and failure codes that handler's switch expects
				// for this request.
				HttpUtils.doPostByThread(url, 55,63,handler,cityCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkUrlIsDownload() {
		try {
			sql = new HttpUrlSQL(this);
			HashMap<String, String> urls = sql.findUrlByKey();
			// A missing table, or one with fewer than 63 rows, counts as incomplete; a partial
			// table is cleared before the full list is downloaded again.
			if (urls == null || urls.size() < 63) {
				if (urls != null)
					sql.delete();
				downLoadUrl();
			} else {
				checkEnterlaoding();
			}
		} catch (Exception e) {
			checkEnterlaoding();
		}
	}
	/**
	 * 前往加载界面
	 */
	private void gotoLoadActivity() {
		IntentUtil.start_activity(WelcomeActivity.this, LoadingActivity.class);
		finish();
	}

	private void initCount() {
		preferences = getSharedPreferences("count", MODE_PRIVATE);
		count = preferences.getInt("count", 0);
		checkUrlIsDownload();
	}
	
	private void checkEnterlaoding() {
			// Example: on a fresh install count is 0, so 1 is stored and LoadingActivity opens; on
			// later launches count is 1 and MainMenuActivity opens.
			if (count <= 0) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("count", ++count);
				editor.commit();
				gotoLoadActivity();
			} else {
				gotoHomeActivity();
			}
		
	}

	private void downLoadUrl() {
		AsyncTaskUnit.getStringFormService(handler, UserData.getIp(this)
				+ HttpUrlUnit.HTTP_URL_DOWNLOAD, DOWNLOAD_URL_SUC, DOWNLOAD_ERR);
	}

	private void paserUrlData(String obj) {
		try {
			List<Map<String, Object>> result = JsonUtils.jsonArrayToList(obj);
			// Each element's InterfaceKey and InterfaceUrl are stored as text with the flag "yes".
			// If parsing throws, the error is only printed and no next screen opens.
			for (int i = 0; i < result.size(); i++) {
				sql.addUrl(result.get(i).get("InterfaceKey") + "", result.get(i)
						.get("InterfaceUrl") + "", "yes");
			}
			checkEnterlaoding();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2560 && resultCode == 2560) {
			finish();
			System.exit(0);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 55:
				try {
					// If decrypting or saving throws, initCount is not reached and this screen
					// stays open.
					UserData.saveIp(WelcomeActivity.this, AES.Decrypt(msg.obj+""));
					initCount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 63:
				// The server address could not be had: go on with the stored one.
				initCount();
				break;
			case DOWNLOAD_URL_SUC:
				paserUrlData(msg.obj + "");
				break;
			case DOWNLOAD_ERR:
				// A failed download still moves on to the next screen; the toast only informs the
				// user.
				checkEnterlaoding();
				MyToast.showToast(WelcomeActivity.this, "数据加载失败，请检查网络重新再试");
				break;
			default:
				break;
			}

		};
	};

	private void gotoHomeActivity() {
		final Intent intent = new Intent(WelcomeActivity.this,
				MainMenuActivity.class);
		Timer timer = new Timer();
		// After 1500 ms, on the Timer's own thread, MainMenuActivity starts and this screen
		// finishes.
		timer.schedule(new TimerTask() {
			public void run() {
				startActivity(intent);
				finish();
			}
		}, 1500);
	}

	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	
	
	/**
	 * Only a response code of 0 is logged; other codes are ignored, and setMsgTag handles its
	 * result the same way.
	 */
	public static void setMsgAlia(final Context context, String aliasName) {
		JPushInterface.setAlias(context, aliasName, new TagAliasCallback() {
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				if (responseCode == 0) {
					LogUtil.i(context, "-----别名设置成功");
				}
			}
		});
	}

	public static void setMsgTag(final Context context, Set<String> tags) {
		JPushInterface.setTags(context, tags, new TagAliasCallback() {
			@Override
			public void gotResult(int responseCode, String alias, Set<String> tags) {
				if (responseCode == 0) {
					LogUtil.i(context, "-----标签设置成功");
				}
			}
		});
	}
}
