/*
 * Scales and fades each ViewPager page by its offset from the centre; pages more than one page
 * width away are made invisible.
 */
package com.zenromex.viewpager;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 引导页切换动画：离开中间的页面缩小并变淡。
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();
		if (position < -1 || position > 1) {
			// 屏幕外的页面
			view.setAlpha(0);
		} else {
			// Shrinks with the offset but never below 0.85, which is reached at an offset of 0.15.
			float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
			float vertMargin = pageHeight * (1 - scale) / 2;
			float horzMargin = pageWidth * (1 - scale) / 2;
			if (position < 0)
				view.setTranslationX(horzMargin - vertMargin / 2);
			else
				view.setTranslationX(-horzMargin + vertMargin / 2);
			view.setScaleX(scale);
			view.setScaleY(scale);
			// Maps scale 0.85..1 onto alpha 0.5..1. For example, at position 0.1 the scale is 0.9
			// and the alpha is about 0.67.
			view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}
}
