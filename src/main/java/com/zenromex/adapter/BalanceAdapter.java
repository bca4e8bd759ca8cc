/*
 * Shows balance transactions, one row per map, with the payment type, the time and a signed
 * amount. getView fills the text from the map, and checkType sets the sign and color of the amount
 * by its direction.
 */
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

public class BalanceAdapter extends BaseAdapter {
	private List<Map<String, Object>> datas;
	private LayoutInflater inflater;
	private Context context;


	public BalanceAdapter(Context context, List<Map<String, Object>> datas) {
		this.datas = datas;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		ViewHolde holde;
		if (view == null) {
			holde = new ViewHolde();
			view = inflater.inflate(R.layout.balance_iten, null);
			holde.type = (TextView) view.findViewById(R.id.balance_item_type);
			holde.date = (TextView) view.findViewById(R.id.balance_item_date);
			holde.money = (TextView) view.findViewById(R.id.balance_item_money);
			view.setTag(holde);
		} else {
			holde = (ViewHolde) view.getTag();
		}

		// String concatenation makes a missing key show as "null" rather than throw.
		holde.type.setText("" + datas.get(position).get("PayTypeName"));
		holde.date.setText("" + datas.get(position).get("CreateTime"));
		this.checkType("" + datas.get(position).get("InorOut"), holde.money,
				"" + datas.get(position).get("PayMoney"));

		return view;
	}
	
	/**
	 * A type of "1" shows the amount unchanged in one color. Any other value, including "null",
	 * adds a minus and uses the other color, so PayMoney 20 with InorOut "2" shows "￥-20".
	 */
	private void checkType(String type, TextView tv,String money){
		if("1".equals(type)){
			tv.setTextColor(context.getResources().getColor(R.color.text_FF6634));
			tv.setText("￥"+money);
		}else{
			tv.setTextColor(context.getResources().getColor(R.color.bule_01b4ed));
			tv.setText("￥-"+money);
		}
	}

	class ViewHolde {
		TextView type;
		TextView money;
		TextView date;
	}

}
