// Stand-in for the Alipay SDK, which no registry serves: no payment is made. pay() answers at once
// in Alipay's result form, "resultStatus={6001};memo={用户中途取消};result={}" (6001 = user cancelled),
// unless a test's own call answerPaid(true) came first: then "resultStatus={9000};memo={};result={<orderInfo>}".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid;

	/** For tests only: whether later payments are answered as paid. */
	public static void answerPaid(boolean isPaid) {
		paid = isPaid;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return pay(orderInfo, true);
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
				: "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
