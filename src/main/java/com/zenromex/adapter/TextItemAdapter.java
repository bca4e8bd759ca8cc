/*
 * Generic single-text adapter behind the date, city, product and question lists. getView inflates
 * the layout only for a new row, writes the value under key into textId and, only when a handler
 * is given, sends a message with the row position on click. The list is read on every call.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 每行一个 TextView，显示 Map 中 key 的值。handler 不为空时，点中一行即向它发 what，obj 为该行的 Integer 下标。
 */
public class TextItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> datas;
	private int layout;
	private int textId;
	private String key;
	private Handler handler;
	private int what;

	public TextItemAdapter(Context context, List<Map<String, Object>> datas, int layout, int textId, String key,
			Handler handler, int what) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.layout = layout;
		this.textId = textId;
		this.key = key;
		this.handler = handler;
		this.what = what;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, null);
		}
		TextView text = (TextView) convertView.findViewById(textId);
		// Concatenating with an empty string makes a missing key or null value show as the text
		// "null" instead of throwing.
		text.setText("" + datas.get(position).get(key));
		if (handler != null) {
			// The listener is set on every bind, so a recycled row reports its current position
			// and not the one it was first inflated for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.obtainMessage(what, Integer.valueOf(position)).sendToTarget();
				}
			});
		}
		return convertView;
	}
}
