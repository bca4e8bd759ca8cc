/*
 * Loads one web page into the injected ProgressWebView, keeps later link taps inside that view,
 * and closes when the back button is tapped.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.view.ProgressWebView;

/**
 * Shows the monthly-wash rules page (setting "zenromex.page.rule") in a ProgressWebView with zoom controls.
 */
public class ServiceRuleActivity extends BaseActivity {

	@ViewInject(R.id.back_text)
	private TextView back_text;

	@ViewInject(R.id.title_text)
	private TextView title;

	@ViewInject(R.id.webview)
	private ProgressWebView webView;

	/**
	 * Read when the activity object is built; if the system property is set, it replaces the
	 * built-in default address.
	 */
	private String url = System.getProperty("zenromex.page.rule", "http://webapi.company.example/article/Rule_Content.htm");

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		ViewUtils.inject(this);
		setViewAttribute();
	}

	private void setViewAttribute() {
		title.setText("包月洗规则");
		back_text.setBackgroundResource(R.drawable.btn_back);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(url);
		// The client is attached after loadUrl; each tapped link is loaded into this same view, so
		// it does not open outside the app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
		webView.clearHistory();
	}

	@OnClick(R.id.back_text)
	public void back(View v) {
		finish();
	}

}
