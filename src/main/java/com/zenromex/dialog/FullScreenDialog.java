/*
 * Title-less dialog with the status bar hidden, drawn on the my_dialog_box background; subclasses
 * supply only the layout that onCreate installs.
 */
package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.R;

/**
 * 全屏对话框，窗口背景 my_dialog_box（同 MyDialog），内容为给定布局。
 */
public class FullScreenDialog extends Dialog {
	private int layout;

	public FullScreenDialog(Context context, int layout) {
		super(context);
		this.layout = layout;
		getWindow().setBackgroundDrawableResource(R.drawable.my_dialog_box);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The fullscreen flag is set before setContentView so the content is laid out without a
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(layout);
	}
}
