package com.zenromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 已开通城市格子（GridView 3列，每行45dp），显示 CityName；与当前或选中的城市同名的格子高亮。
 */
public class OpeningCityAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> citys;
	private String cityName;

	public OpeningCityAdapter(Context context, List<Map<String, Object>> citys, String cityName) {
		this.inflater = LayoutInflater.from(context);
		this.citys = citys;
		this.cityName = cityName;
	}

	/** 记录点中的城市并刷新高亮 */
	public void selectedCity(String cityName) {
		this.cityName = cityName;
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.opening_city_item, null);
		}
		TextView city = (TextView) convertView.findViewById(R.id.city_item);
		String name = "" + citys.get(position).get("CityName");
		city.setText(name);
		if (name.equals(cityName)) {
			city.setBackgroundResource(R.color.tobar_bg);
			city.setTextColor(convertView.getResources().getColor(R.color.white));
		} else {
			city.setBackgroundResource(R.color.white);
			city.setTextColor(convertView.getResources().getColor(R.color.area_303030));
		}
		return convertView;
	}
}
