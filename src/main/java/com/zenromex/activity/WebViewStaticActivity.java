package com.zenromex.activity;

import android.text.TextUtils;

/**
 * 消息详情（消息行 URLType 为 "1"）：标题 MsgTitle，正文显示时间 CreateTime 和内容 MsgContent；
 * ClickURL 是网址时打开该网址。
 */
public class WebViewStaticActivity extends WebViewActivity {

	@Override
	protected String pageTitle() {
		return getIntent().getStringExtra("MsgTitle");
	}

	@Override
	protected String pageUrl() {
		return getIntent().getStringExtra("ClickURL");
	}

	@Override
	protected void loadPage() {
		String url = pageUrl();
		if (url != null && url.startsWith("http")) {
			webView.loadUrl(url);
			return;
		}
		String html = "<h3>" + TextUtils.htmlEncode("" + pageTitle()) + "</h3><p><font color=\"#999999\">"
				+ TextUtils.htmlEncode("" + getIntent().getStringExtra("CreateTime")) + "</font></p><p>"
				+ TextUtils.htmlEncode("" + getIntent().getStringExtra("MsgContent")).replace("\n", "<br/>") + "</p>";
		webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}
}
