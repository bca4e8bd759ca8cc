/*
 * Shows a single web page in a ProgressWebView, with a back button that closes the screen.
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

public class MyBiggertActivity extends BaseActivity {
	@ViewInject(R.id.back_text)private TextView back_text;
	@ViewInject(R.id.title_text)private TextView title;
	@ViewInject(R.id.webview)private ProgressWebView webView;
	/**
	 * Page shown by this screen, from the setting "zenromex.page.bigger" when given.
	 */
	private String url = System.getProperty("zenromex.page.bigger", "http://webapi.example/article/bigger.htm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		ViewUtils.inject(this);
		setViewAttribute();
	}

	private void setViewAttribute(){
		title.setText("My Bigger");
		back_text.setBackgroundResource(R.drawable.btn_back);
		// Built-in zoom controls let the page be zoomed.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.loadUrl(url);
		// The client is set after loadUrl, but links followed from the page still load inside this
		// WebView: shouldOverrideUrlLoading loads the URL in the view and returns false, so the
		// WebView handles it rather than handing it to another app.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
	}
	@OnClick(R.id.back_text)
	public void back(View v){
		this.finish();
	}
}
