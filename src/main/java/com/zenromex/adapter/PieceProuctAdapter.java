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
 * 按件洗分类展开后的产品格子（GridView 4列，每行40dp），每格显示 ProList 中一项的 ItemName。
 */
public class PieceProuctAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> products;

	public PieceProuctAdapter(Context context, List<Map<String, Object>> products) {
		this.inflater = LayoutInflater.from(context);
		this.products = products;
	}

	@Override
	public int getCount() {
		return products.size();
	}

	@Override
	public Object getItem(int position) {
		return products.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.piece_prouct_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.pro_item);
		name.setText("" + products.get(position).get("ItemName"));
		return convertView;
	}
}
