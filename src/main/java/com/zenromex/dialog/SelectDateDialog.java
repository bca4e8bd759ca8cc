package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.BaseActivity;
import com.zenromex.activity.R;
import com.zenromex.unit.SelecetDate;

public class SelectDateDialog extends Dialog {
	private Window window = null;
	private static SelectDateDialog dateDialog;

	public interface GetSelectDateLister {
		public void selectResult(SelecetDate date);
	}

	public SelectDateDialog(Context context) {
		super(context);
		// With bottom gravity, y counts up from the bottom edge, so -1 moves the window one pixel
		// below it.
		windowDeploy(0, -1);
	}

	/**
	 * Returns one shared dialog per context: another context, such as the next activity, gets a
	 * new one in its place, so the dialog of a finished activity is not shown again.
	 */
	public static SelectDateDialog getIntance(Context context) {
		if (dateDialog == null || ((ContextWrapper) dateDialog.getContext()).getBaseContext() != context)
			dateDialog = new SelectDateDialog(context);
		return dateDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();
		setContentView(R.layout.select_date_dialog);

	}

	/**
	 * 設置窗口全屏
	 */
	private void setFullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 設置彈出窗口基本屬性
	 */
	public void windowDeploy(int x, int y) {
		window = getWindow(); // 得到對話框的窗口
		window.setWindowAnimations(R.style.dialogWindowAnim); // 設置動畫效果
		window.setBackgroundDrawableResource(R.color.qq_white);
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); // 窗口出現在中央的下方
		// Width is read once, at construction, and the cast drops any fraction.
		wl.width = (int) BaseActivity.width ;
		wl.x = x;// 設置窗口的x
		wl.y = y; // 設置窗口的y坐标
		window.setAttributes(wl);
	}
}
