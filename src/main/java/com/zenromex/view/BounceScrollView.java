package com.zenromex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 带回弹的ScrollView：滚到顶部或底部后继续拖动，内容跟着移动一半距离，松手后弹回。
 */
public class BounceScrollView extends ScrollView {
	private float lastY = -1;

	public BounceScrollView(Context context) {
		super(context);
	}

	public BounceScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View inner = getChildAt(0);
		if (inner == null)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1)
				lastY = ev.getY();
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			float ty = inner.getTranslationY();
			if (ty != 0 || dy > 0 && !canScrollVertically(-1) || dy < 0 && !canScrollVertically(1)) {
				float n = ty + dy / 2;
				// 往回拖时不越过原位
				if (ty * n < 0)
					n = 0;
				inner.setTranslationY(n);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (inner.getTranslationY() != 0)
				inner.animate().translationY(0).setDuration(200);
			break;
		}
		return super.onTouchEvent(ev);
	}
}
