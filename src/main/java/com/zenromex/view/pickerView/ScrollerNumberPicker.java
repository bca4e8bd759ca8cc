package com.zenromex.view.pickerView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenromex.activity.R;

import java.util.ArrayList;

/**
 * 滚轮选择器：显示itemNumber行，每行unitHight高，中间一行是选中项。上下拖动换行，
 * 拖动中回调selecting，松手或setDefault换了选中项后回调endSelect。
 */
public class ScrollerNumberPicker extends View {
	private ArrayList<String> data = new ArrayList<String>();
	// setData之后为-1，保证紧接着的setDefault一定回调
	private int selected = -1;
	private float offset, lastY;
	private int itemNumber;
	private float unitHeight, maskHeight;
	private boolean noEmpty, isEnable;
	private Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint linePaint = new Paint();
	private Paint maskPaint = new Paint();
	private OnSelectListener onSelectListener;

	public ScrollerNumberPicker(Context context) {
		this(context, null);
	}

	public ScrollerNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker);
		normalPaint.setColor(a.getColor(R.styleable.NumberPicker_normalTextColor, 0xFF999999));
		normalPaint.setTextSize(a.getDimension(R.styleable.NumberPicker_normalTextSize, 14 * d));
		selectedPaint.setColor(a.getColor(R.styleable.NumberPicker_selecredTextColor, 0xFF303030));
		selectedPaint.setTextSize(a.getDimension(R.styleable.NumberPicker_selecredTextSize, 16 * d));
		unitHeight = a.getDimension(R.styleable.NumberPicker_unitHight, 40 * d);
		itemNumber = a.getInt(R.styleable.NumberPicker_itemNumber, 5);
		linePaint.setColor(a.getColor(R.styleable.NumberPicker_lineColor, 0xFFD0D0D0));
		maskHeight = a.getDimension(R.styleable.NumberPicker_maskHight, unitHeight);
		noEmpty = a.getBoolean(R.styleable.NumberPicker_noEmpty, true);
		isEnable = a.getBoolean(R.styleable.NumberPicker_isEnable, true);
		a.recycle();
		normalPaint.setTextAlign(Paint.Align.CENTER);
		selectedPaint.setTextAlign(Paint.Align.CENTER);
		maskPaint.setColor(0x88FFFFFF);
	}

	public void setData(ArrayList<String> data) {
		this.data = data;
		selected = -1;
		offset = 0;
		invalidate();
	}

	/**
	 * 跳到第index行；选中项变了就回调endSelect。
	 */
	public void setDefault(int index) {
		if (index < 0 || index >= data.size() || index == selected)
			return;
		selected = index;
		offset = 0;
		invalidate();
		endSelect();
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	private void endSelect() {
		String text = data.get(selected);
		if (onSelectListener != null && !(noEmpty && text.length() == 0))
			onSelectListener.endSelect(selected, text);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = (int) (getResources().getDisplayMetrics().density * 100);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec),
				resolveSize((int) (itemNumber * unitHeight), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		int current = Math.max(0, selected);
		for (int i = -itemNumber / 2 - 1; i <= itemNumber / 2 + 1; i++) {
			int index = current + i;
			if (index < 0 || index >= data.size())
				continue;
			Paint p = i == 0 ? selectedPaint : normalPaint;
			Paint.FontMetrics fm = p.getFontMetrics();
			canvas.drawText(data.get(index), cx, cy + i * unitHeight + offset - (fm.ascent + fm.descent) / 2, p);
		}
		canvas.drawLine(0, cy - unitHeight / 2, getWidth(), cy - unitHeight / 2, linePaint);
		canvas.drawLine(0, cy + unitHeight / 2, getWidth(), cy + unitHeight / 2, linePaint);
		canvas.drawRect(0, 0, getWidth(), maskHeight, maskPaint);
		canvas.drawRect(0, getHeight() - maskHeight, getWidth(), getHeight(), maskPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnable || data.isEmpty())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			int before = selected = Math.max(0, selected);
			// 拖过半行就换到相邻一行
			while (offset > unitHeight / 2 && selected > 0) {
				selected--;
				offset -= unitHeight;
			}
			while (offset < -unitHeight / 2 && selected < data.size() - 1) {
				selected++;
				offset += unitHeight;
			}
			offset = Math.max(-unitHeight / 2, Math.min(unitHeight / 2, offset));
			if (selected != before && onSelectListener != null)
				onSelectListener.selecting(selected, data.get(selected));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			selected = Math.max(0, selected);
			offset = 0;
			invalidate();
			endSelect();
			break;
		}
		return true;
	}

	public interface OnSelectListener {
		void endSelect(int id, String text);

		void selecting(int id, String text);
	}
}
