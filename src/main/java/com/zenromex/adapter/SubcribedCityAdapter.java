/*
 * Dropdown rows from the shared text adapter showing CityName; the what code is fixed at 5, so the
 * receiving handler must branch on it.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 未开通城市的下拉列表，显示 CityName。点中一行即向 handler 发 what 5，obj 为该行的 Integer 下标。
 */
public class SubcribedCityAdapter extends TextItemAdapter {

	public SubcribedCityAdapter(Context context, List<Map<String, Object>> citys, Handler handler) {
		super(context, citys, R.layout.subcribed_city_item, R.id.subcribed_city_name, "CityName", handler, 5);
	}
}
