package com.zenromex.alipay.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.zenromex.activity.PayOrderActivity;
import com.zenromex.tool.unit.LogUtil;

/**
 * 支付宝支付（支付方式 "7"）。构造即在子线程发起支付，收银台不保留实例。
 * 先置 PayOrderActivity.isRefreshPayResult，收银台（订单或充值）回到前台时向服务器核实结果。
 */
public class AlipayPay {

	/**
	 * @param url        收银台给的 BankListURL（通知地址）
	 * @param orderId    订单号
	 * @param payOrderId 支付单号
	 * @param money      支付金额（元）
	 * @param typeId     订单类型（在线充值为 "3"）
	 * @param payType    "1" 支付 / "2" 追加支付
	 */
	public AlipayPay(final Activity activity, String url, String orderId, String payOrderId,
			String money, String typeId, String payType) {
		final String orderInfo = "out_trade_no=\"" + payOrderId + "\"&subject=\"" + orderId
				+ "\"&body=\"TypeID=" + typeId + "&PayType=" + payType + "\"&total_fee=\"" + money
				+ "\"&notify_url=\"" + url + "\"";
		// 支付宝界面返回时收银台的 onResume 可能先于 pay() 返回，所以标志在发起前就置上。
		PayOrderActivity.isRefreshPayResult = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = new PayTask(activity).pay(orderInfo);
				LogUtil.i("AlipayPay", result);
			}
		}).start();
	}
}
