/*
 * Shows the mydialog layout as an untitled, full-screen dialog on the my_dialog_box background set
 * at construction.
 */
package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.R;

public class MyDialog extends Dialog {

	private Window window = null;

	public MyDialog(Context context) {
		super(context);
		windowDeploy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();
		setContentView(R.layout.mydialog);

	}

	/**
	 * 設置窗口全屏
	 */
	private void setFullScreen() {
		// Android rejects window features requested after content is added, so onCreate must call
		// this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 設置彈出窗口基本屬性
	 */
	public void windowDeploy() {
		window = getWindow(); // 得到對話框的窗口
		window.setBackgroundDrawableResource(R.drawable.my_dialog_box);
	}
}
