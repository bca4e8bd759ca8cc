package com.zenromex.activity;

/**
 * 网页支付：打开 pay_url。离开本页时（返回、关闭或切走）置 PayOrderActivity.isRefreshPayResult，
 * 让收银台（PayOrderActivity / PayOnLineFragment）在 onResume 时向服务器查询支付结果。
 */
public class PaymentWebViewActivity extends WebViewActivity {

	@Override
	protected String pageTitle() {
		return "在线支付";
	}

	@Override
	protected String pageUrl() {
		return getIntent().getStringExtra("pay_url");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 收银台的 onResume 在本页 onPause 之后、onDestroy 之前运行，所以在这里置位。
		PayOrderActivity.isRefreshPayResult = true;
	}
}
