/*
 * Date dropdown built on the shared single-text adapter, with its own row layout and text view,
 * reading the CollDate key from each map.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 取件日期下拉列表，显示 CollDate。点中一行即向 handler 发 what，obj 为该行的 Integer 下标。
 */
public class DateChooseAdapter extends TextItemAdapter {

	public DateChooseAdapter(Context context, List<Map<String, Object>> dates, Handler handler, int what) {
		super(context, dates, R.layout.date_choose_item, R.id.date_choose_text, "CollDate", handler, what);
	}
}
