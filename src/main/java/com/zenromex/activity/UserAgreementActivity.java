/*
 * Shows the server's agreement page in the shared web view screen, with a fixed title and an
 * address built from the saved server base.
 */
package com.zenromex.activity;

import com.zenromex.unit.UserData;

/**
 * 服务协议：服务器的 page/agreement 页面。
 */
public class UserAgreementActivity extends WebViewActivity {

	@Override
	protected String pageTitle() {
		return "服务协议";
	}

	@Override
	protected String pageUrl() {
		return UserData.getIp(this) + "page/agreement";
	}
}
