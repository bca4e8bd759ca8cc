// Stand-in for the Alipay SDK, which no registry serves: no payment is made. pay() answers at once
// in Alipay's result form, "resultStatus={6001};memo={用户中途取消};result={}" (6001 = user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return pay(orderInfo, true);
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
