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
 * 选择优惠券列表（MyCouponsActivity 只声明了字段，选择时实际用的是 MyCouponAdapter）。
 */
public class SlelectCouponAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> datas;

	public SlelectCouponAdapter(Context context, List<Map<String, Object>> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.slelect_coupon_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.slelect_coupon_name);
		TextView money = (TextView) convertView.findViewById(R.id.slelect_coupon_money);
		name.setText("" + datas.get(position).get("CouponName"));
		money.setText("" + datas.get(position).get("ShowMoney") + datas.get(position).get("ShowSuffix"));
		return convertView;
	}
}
