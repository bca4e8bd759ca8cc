package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 取件日期下拉列表，显示 CollDate。点中一行即向 handler 发 what，obj 为该行的 Integer 下标。
 */
public class DateChooseAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> dates;
	private Handler handler;
	private int what;

	public DateChooseAdapter(Context context, List<Map<String, Object>> dates, Handler handler, int what) {
		this.inflater = LayoutInflater.from(context);
		this.dates = dates;
		this.handler = handler;
		this.what = what;
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return dates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.date_choose_item, null);
		}
		TextView date = (TextView) convertView.findViewById(R.id.date_choose_text);
		date.setText("" + dates.get(position).get("CollDate"));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(what, Integer.valueOf(position)).sendToTarget();
			}
		});
		return convertView;
	}
}
