/*
 * Builds a pay request from the cashier's order id and sends it through the WeChat SDK as soon as
 * it is constructed. onResp then sets one of two static flags on PayOrderActivity, and the cashier
 * reads that flag later.
 */
package com.zenromex.weixin.pay;

import android.app.Activity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zenromex.activity.PayOrderActivity;
import com.zenromex.fragment.PayOnLineFragment;

/**
 * 微信支付（支付方式 "6"）。构造即发起支付，收银台不保留实例。
 * 结果不在这里判定：收银台回到前台（onResume）时按标志向服务器核实——
 * 充值（PayOnLineFragment.PAY_BALANCE）和未付成功都置 PayOrderActivity.isRefreshPayResult；
 * 订单付成功置 isRefreshWeiXin，收银台直接进支付结果页（结果页自己再查服务器）。
 */
public class WinXinPay implements IWXAPIEventHandler {
	/**
	 * Used to create the API, to register the app and as the request's appId, so all three uses
	 * carry the same value.
	 */
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";

	/**
	 * @param url        收银台给的 BankListURL
	 * @param money      支付金额（元）
	 * @param payOrderId 支付单号
	 */
	public WinXinPay(Activity activity, String url, String money, String payOrderId) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID);
		api.registerApp(APP_ID);
		PayReq req = new PayReq();
		req.appId = APP_ID;
		req.prepayId = payOrderId;
		req.packageValue = "Sign=WXPay";
		// Seconds since the epoch, as a string.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.extData = money;
		api.sendReq(req);
		// 微信的应答交给 onResp（没有应答时 handleIntent 什么也不做）
		api.handleIntent(activity.getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// A success during a balance top-up fails this test, so it takes the else branch together
		// with cancels and errors.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK && !PayOnLineFragment.PAY_BALANCE) {
			PayOrderActivity.isRefreshWeiXin = true;
		} else {
			PayOrderActivity.isRefreshPayResult = true;
		}
	}
}
