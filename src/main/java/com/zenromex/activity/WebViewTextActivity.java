/*
 * Test screen that loads the bundled page testCam.htm into a WebView with JavaScript on and talks
 * to it both ways. The page calls demo.jsMethod(text), which the app shows as a toast and logs on
 * the main thread. The back button does not close the screen; it runs the page's wave() function.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.view.ProgressWebView;

public class WebViewTextActivity extends BaseActivity {
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.webview)
	private ProgressWebView webView;

	/**
	 * It is built on the main thread, so the bridge, which WebView calls on another thread, can
	 * post its toast back to it.
	 */
	private Handler mHandler = new Handler();
	private String activityTitle = "dsa";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		ViewUtils.inject(WebViewTextActivity.this);
		setViewAttribute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setViewAttribute() {
		back_text.setBackgroundResource(R.drawable.btn_back);
		back_text.setBackgroundResource(R.drawable.btn_back);

		webView.getSettings().setJavaScriptEnabled(true); // 支持js
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 支持缩放
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setSaveEnabled(false);
		webView.loadData("", "text/html", null);
		//  加载需要显示的网页
		webView.loadUrl("file:///android_asset/testCam.htm");
		// Every link, whatever its host, loads inside this WebView, and returning true stops the
		// default handling.
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * 防止加载网页时调起系统浏览器
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
			}

			/**
			 * 加载错误的时候调用
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebViewTextActivity.this,
						"Oh no! " + description, Toast.LENGTH_SHORT).show();
			}
		});

		webView.setWebChromeClient(new MyWebChromeClient());
		// 注入JS到页面中
		webView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
	}

	/**
	 * The alert() text, URL and result are logged and then confirmed at once, so the page gets no
	 * dialog and carries on.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		// 支持js的弹出框
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.i("-------", "message-------" + message);
			Log.i("-------", "url-------" + url);
			Log.i("-------", "result-------" + result);
			result.confirm();
			return true;
		}
	}

	final class DemoJavaScriptInterface {
		@JavascriptInterface
		public void jsMethod(final String text) {
			// The toast and log are posted to the main thread because bridge calls arrive off it.
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(WebViewTextActivity.this, text,
							Toast.LENGTH_SHORT).show();
					Log.i("-------", "str-------" + text);
				}
			});
		}
	}

	@OnClick(R.id.back_text)
	public void back(View v) {
		// The activity is not finished here, so back only runs wave(), which the loaded page must
		// define.
		webView.loadUrl("javascript:wave()");
	}
}
