/*
 * Full-screen dialog whose only behaviour is to show the hurry_wash_dialog layout.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;

/**
 * 加急洗引导页：ViewPager 加底部圆点。
 */
public class HurryWashDialog extends FullScreenDialog {

	public HurryWashDialog(Context context) {
		super(context, R.layout.hurry_wash_dialog);
	}
}
