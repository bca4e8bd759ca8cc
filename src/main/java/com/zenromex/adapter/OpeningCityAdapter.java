/*
 * City grid built on the shared text adapter with one added piece of state, the highlighted city
 * name. getView restyles every cell by comparing the cell's text with that name. No handler is
 * passed, so the grid's owner must handle clicks itself.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 已开通城市格子（GridView 3列，每行45dp），显示 CityName；与当前或选中的城市同名的格子高亮。
 */
public class OpeningCityAdapter extends TextItemAdapter {
	private String cityName;

	public OpeningCityAdapter(Context context, List<Map<String, Object>> citys, String cityName) {
		super(context, citys, R.layout.opening_city_item, R.id.city_item, "CityName", null, 0);
		this.cityName = cityName;
	}

	/** 记录点中的城市并刷新高亮 */
	public void selectedCity(String cityName) {
		this.cityName = cityName;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		TextView city = (TextView) convertView.findViewById(R.id.city_item);
		// Both branches set background and text color because cells are recycled; otherwise a
		// reused cell would keep its previous city's highlight.
		if (city.getText().toString().equals(cityName)) {
			city.setBackgroundResource(R.color.tobar_bg);
			city.setTextColor(convertView.getResources().getColor(R.color.white));
		} else {
			city.setBackgroundResource(R.color.white);
			city.setTextColor(convertView.getResources().getColor(R.color.area_303030));
		}
		return convertView;
	}
}
