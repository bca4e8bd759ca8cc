/*
 * Shows the server's about page in the shared web view screen under a fixed title.
 */
package com.zenromex.activity;

import com.zenromex.unit.UserData;

/**
 * 关于我们：服务器的 page/about 页面。
 */
public class AboutActivity extends WebViewActivity {

	@Override
	protected String pageTitle() {
		return "关于我们";
	}

	@Override
	protected String pageUrl() {
		return UserData.getIp(this) + "page/about";
	}
}
