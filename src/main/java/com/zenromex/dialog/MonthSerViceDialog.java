package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.R;

/**
 * 召唤服务：剩余次数、收件地址（或添加地址提示）、取件日期和时段。监听全由 BookMonthActivity 设置。
 */
public class MonthSerViceDialog extends Dialog {

	public MonthSerViceDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawableResource(R.drawable.my_dialog_box);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.month_service_dialog);
	}
}
