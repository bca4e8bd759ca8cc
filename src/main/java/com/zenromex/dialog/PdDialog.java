/*
 * Shows the pd_view layout as an untitled, full-screen dialog on the beautiful_progress_dialog_bg
 * background.
 */
package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.R;

public class PdDialog extends Dialog {

	private Window window = null;

	public PdDialog(Context context) {
		super(context);
		// The background is set here, before onCreate runs on the first show, so it is in place
		// when the layout appears.
		windowDeploy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置窗口全屏
		setFullScreen();
		//加载网络访问弹出框布局文件
		setContentView(R.layout.pd_view);

	}

	/**
	 * 設置窗口全屏
	 */
	private void setFullScreen() {
		// Requesting a window feature after setContentView would throw, so onCreate calls this
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 設置彈出窗口基本屬性
	 */
	public void windowDeploy() {
		window = getWindow(); // 得到對話框的窗口
		//设置网络访问弹出框背景图片样式
		window.setBackgroundDrawableResource(R.drawable.beautiful_progress_dialog_bg);
	}
}
