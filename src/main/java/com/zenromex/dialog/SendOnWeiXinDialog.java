/*
 * Bottom dialog that only inflates send_on_weixin_dialog; it attaches no listeners itself.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 分享到微信：朋友圈（send_to_friend）或微信好友（send_to_weixin）。监听由调用方设置。
 */
public class SendOnWeiXinDialog extends BottomDialog {

	public SendOnWeiXinDialog(Context context) {
		super(context, R.layout.send_on_weixin_dialog);
	}
}
