/*
 * Converts dp to pixels, adding 0.5 so the int cast rounds; 10dp at density 1.5 gives 15.
 */
package com.zenromex.tool.unit;

import android.content.Context;

/**
 * 尺寸换算
 */
public final class ViewUtil {

	private ViewUtil() {
	}

	/** dp转px */
	public static int Dp2Px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
