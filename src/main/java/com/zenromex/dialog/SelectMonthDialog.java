/*
 * Bottom dialog that only inflates select_month_dialog; it sets neither data nor listeners itself.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 选择存储月份：SelectMonthPicker 由 SumbitCarLinerActivity 填数据。
 */
public class SelectMonthDialog extends BottomDialog {

	public SelectMonthDialog(Context context) {
		super(context, R.layout.select_month_dialog);
	}
}
