/*
 * Bottom-anchored dialog that uses the dialogWindowAnim animation and is sized to the stored
 * screen width. Subclasses pass only a layout, which onCreate installs.
 */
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
 * 屏幕下方、与屏幕同宽的对话框（同 SelectDateDialog），内容为给定布局。
 */
public class BottomDialog extends Dialog {
	private int layout;

	public BottomDialog(Context context, int layout) {
		super(context);
		this.layout = layout;
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.qq_white);
		// Bottom gravity together with a full-screen width makes the dialog span the whole lower
		// edge.
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams wl = window.getAttributes();
		// BaseActivity.width is a static screen width, truncated to whole pixels here; it must
		// already be set when a dialog is built.
		wl.width = (int) BaseActivity.width;
		window.setAttributes(wl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setContentView comes after the no-title request, since the window's features are fixed
		// once content is set.
		setContentView(layout);
	}
}
