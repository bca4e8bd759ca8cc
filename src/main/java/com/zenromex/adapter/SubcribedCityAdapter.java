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
 * 未开通城市的下拉列表，显示 CityName。点中一行即向 handler 发 what 5，obj 为该行的 Integer 下标。
 */
public class SubcribedCityAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> citys;
	private Handler handler;

	public SubcribedCityAdapter(Context context, List<Map<String, Object>> citys, Handler handler) {
		this.inflater = LayoutInflater.from(context);
		this.citys = citys;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return citys.size();
	}

	@Override
	public Object getItem(int position) {
		return citys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.subcribed_city_item, null);
		}
		TextView city = (TextView) convertView.findViewById(R.id.subcribed_city_name);
		city.setText("" + citys.get(position).get("CityName"));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.obtainMessage(5, Integer.valueOf(position)).sendToTarget();
			}
		});
		return convertView;
	}
}
