package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.R;

/**
 * 邀请规则：列表由 InviteFriendsActivity 填充。
 */
public class InviteFriendDialog extends Dialog {

	public InviteFriendDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawableResource(R.drawable.my_dialog_box);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.invite_friend_dialog);
	}
}
