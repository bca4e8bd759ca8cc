/*
 * Base screen for web pages. onCreate builds the title bar and WebView, then calls loadPage, which
 * loads whatever pageUrl returns. Subclasses override only pageTitle and pageUrl; the defaults
 * read the Title and PageUrl intent extras. JavaScript is enabled, and followed links load inside
 * this same view.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 不需登录的活动网页（首页广告、充值活动图）：标题取 Title，地址取 PageUrl。
 * 关于我们、服务协议、消息详情和网页支付也用这个页面，只是标题和地址不同。
 */
public class WebViewActivity extends BaseActivity {
	/**
	 * Protected so subclasses can reach the view; it is assigned in onCreate, so it is null before
	 * that runs.
	 */
	protected WebView webView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		TextView back_text = (TextView) findViewById(R.id.back_text);
		TextView title = (TextView) findViewById(R.id.title_text);
		webView = (WebView) findViewById(R.id.webview);
		back_text.setBackgroundResource(R.drawable.btn_back);
		back_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText(pageTitle());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// 链接在本页内打开，不调起系统浏览器
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		loadPage();
	}

	protected String pageTitle() {
		return getIntent().getStringExtra("Title");
	}

	protected String pageUrl() {
		return getIntent().getStringExtra("PageUrl");
	}

	protected void loadPage() {
		webView.loadUrl(pageUrl());
	}
}
