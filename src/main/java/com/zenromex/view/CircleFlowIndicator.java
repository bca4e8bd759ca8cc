package com.zenromex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zenromex.activity.R;

/**
 * ViewFlow的圆点指示器：count个圆点，当前页的圆点高亮。
 */
public class CircleFlowIndicator extends View {
	private static final int STYLE_STROKE = 0;
	private float radius, activeRadius, separation;
	private boolean centered;
	private int fadeOut;
	private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int count, position;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		activePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, Color.WHITE));
		inactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x88FFFFFF));
		activePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_activeType, 1) == STYLE_STROKE
				? Paint.Style.STROKE : Paint.Style.FILL);
		inactivePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_inactiveType, 0) == STYLE_STROKE
				? Paint.Style.STROKE : Paint.Style.FILL);
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		activeRadius = a.getDimension(R.styleable.CircleFlowIndicator_activeRadius, radius);
		separation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation, 3 * radius);
		centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
		a.recycle();
	}

	/**
	 * ViewFlow翻页时调用：共count页，当前第position页。fadeOut大于0时圆点在fadeOut毫秒后淡出。
	 */
	public void onSwitched(int count, int position) {
		this.count = count;
		this.position = position;
		if (fadeOut > 0) {
			animate().cancel();
			setAlpha(1f);
			animate().alpha(0f).setStartDelay(fadeOut).setDuration(300);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float r = Math.max(radius, activeRadius);
		int w = (int) (getPaddingLeft() + getPaddingRight() + (count > 0 ? (count - 1) * separation + 2 * r : 0)) + 1;
		int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * r) + 1;
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = Math.max(radius, activeRadius);
		float left = getPaddingLeft() + r;
		if (centered)
			left = (getWidth() - (count - 1) * separation) / 2;
		float y = getPaddingTop() + r;
		for (int i = 0; i < count; i++)
			canvas.drawCircle(left + i * separation, y, radius, inactivePaint);
		if (count > 0)
			canvas.drawCircle(left + position * separation, y, activeRadius, activePaint);
	}
}
