/*
 * Full-screen dialog that only inflates month_service_dialog; it sets no listeners or data of its
 * own.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 召唤服务：剩余次数、收件地址（或添加地址提示）、取件日期和时段。监听全由 BookMonthActivity 设置。
 */
public class MonthSerViceDialog extends FullScreenDialog {

	public MonthSerViceDialog(Context context) {
		super(context, R.layout.month_service_dialog);
	}
}
