/*
 * Full-screen dialog that only inflates send_on_msg_dialog and attaches no listeners.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 短信转赠：输入对方手机号和留言。监听由 SendOnActivity 设置。
 */
public class SendOnMsgDialog extends FullScreenDialog {

	public SendOnMsgDialog(Context context) {
		super(context, R.layout.send_on_msg_dialog);
	}
}
