/*
 * Full-screen dialog that only inflates invite_friend_dialog; it sets no data or listeners itself.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 邀请规则：列表由 InviteFriendsActivity 填充。
 */
public class InviteFriendDialog extends FullScreenDialog {

	public InviteFriendDialog(Context context) {
		super(context, R.layout.invite_friend_dialog);
	}
}
