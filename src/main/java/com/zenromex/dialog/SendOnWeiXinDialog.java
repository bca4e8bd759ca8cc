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
 * 分享到微信：朋友圈（send_to_friend）或微信好友（send_to_weixin）。监听由调用方设置。
 */
public class SendOnWeiXinDialog extends Dialog {

	public SendOnWeiXinDialog(Context context) {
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
		setContentView(R.layout.send_on_weixin_dialog);
	}
}
