/*
 * Reuses the shared web view screen, taking the title from the MsgTitle extra and the address from
 * the ClickURL extra.
 */
package com.zenromex.activity;

/**
 * 消息详情（消息行 URLType 为 "1"）：标题 MsgTitle，打开网址 ClickURL。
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
}
