package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.BaseActivity;
import com.zenromex.activity.R;

/**
 * 选择存储月份：SelectMonthPicker 由 SumbitCarLinerActivity 填数据。
 */
public class SelectMonthDialog extends Dialog {

	public SelectMonthDialog(Context context) {
		super(context);
		// 窗口出現在下方，寬度為屏幕寬度（同 SelectDateDialog）
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.qq_white);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = (int) BaseActivity.width;
		window.setAttributes(wl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_month_dialog);
	}
}
