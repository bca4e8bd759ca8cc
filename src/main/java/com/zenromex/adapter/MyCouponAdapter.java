/*
 * Renders coupon maps as rows whose styling depends on the IsUsable flag. A value of "1" paints
 * the lines, backgrounds and texts in the toolbar and dark colours and hides the not-usable
 * marker. Any other value greys everything out and shows that marker. In both states the text is
 * then filled the same way from keys such as CouponName, StartDate, EndDate and ShowMoney. Rows
 * are recycled through a holder kept in the view's tag, so every style is set again on each bind.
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

public class MyCouponAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Only getView and getCount read this list. It is stored as the caller's reference, so changes
	 * the caller makes appear after notifyDataSetChanged.
	 */
	private List<Map<String, Object>> datas;
	private  Context context;

	public MyCouponAdapter(Context context, List<Map<String, Object>> datas) {
		this.context = context;
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated without a parent, so the list does not supply its root layout
			// parameters.
			convertView = inflater.inflate(R.layout.my_coupon_item_2, null);
			holder.top_line = (TextView) convertView.findViewById(R.id.coupon_item_top_line);
			holder.bottom_line = (TextView) convertView.findViewById(R.id.coupon_item_bottom_line);
			holder.left_bg = (TextView) convertView.findViewById(R.id.coupon_item_left_bg);
			holder.right_bg = (TextView) convertView.findViewById(R.id.coupon_item_right_bg);
			holder.title = (TextView) convertView.findViewById(R.id.coupon_item_state);
			holder.validity_date = (TextView) convertView.findViewById(R.id.coupon_item_value_date);
			holder.city = (TextView) convertView.findViewById(R.id.coupon_item_city);
			holder.type = (TextView) convertView.findViewById(R.id.coupon_item_contidion);
			holder.coupon_class = (TextView) convertView.findViewById(R.id.coupon_item_name);
			holder.coupon_discount = (TextView) convertView.findViewById(R.id.coupon_item_moeny);
			holder.danwei = (TextView) convertView.findViewById(R.id.coupon_item_type);
			holder.no_user = (TextView) convertView.findViewById(R.id.coupon_item_no_user);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches must set every styled view, because a recycled row may still carry the
		// other state's colours and marker visibility. For example, a row first bound to a usable
		// coupon and then reused for one with IsUsable "0" would otherwise keep its blue
		// backgrounds.
		if("1".equals(""+datas.get(position).get("IsUsable"))){
			holder.top_line.setBackgroundResource(R.color.tobar_bg);
			holder.bottom_line.setBackgroundResource(R.color.tobar_bg);
			holder.left_bg.setBackgroundResource(R.drawable.coupon_left_bule_bg);
			holder.right_bg.setBackgroundResource(R.drawable.coupon_right_bule_bg);
			// getColor resolves the colour resource to an int on each call, so these lookups
			// repeat on every bind.
			setTexColor(holder.title, context.getResources().getColor(R.color.tobar_bg));
			setTexColor(holder.validity_date, context.getResources().getColor(R.color.area_303030));
			setTexColor(holder.city, context.getResources().getColor(R.color.area_303030));
			setTexColor(holder.type, context.getResources().getColor(R.color.area_303030));
			setTexColor(holder.coupon_class, context.getResources().getColor(R.color.tobar_bg));
			setTexColor(holder.coupon_discount, context.getResources().getColor(R.color.tobar_bg));
			setTexColor(holder.danwei, context.getResources().getColor(R.color.tobar_bg));
			holder.no_user.setVisibility(View.GONE);
		}else{
			holder.right_bg.setBackgroundResource(R.drawable.coupon_right_gray_bg);
			holder.left_bg.setBackgroundResource(R.drawable.coupon_right_gray_bg);
			holder.top_line.setBackgroundResource(R.color.gray_aaaaaa);
			holder.bottom_line.setBackgroundResource(R.color.gray_aaaaaa);
			setTexColor(holder.title, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.validity_date, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.city, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.type, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.coupon_class, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.coupon_discount, context.getResources().getColor(R.color.gray_aaaaaa));
			setTexColor(holder.danwei, context.getResources().getColor(R.color.gray_aaaaaa));
			holder.no_user.setVisibility(View.VISIBLE);
		}
		holder.title.setText(""+datas.get(position).get("CouponName"));
		// With StartDate "A" and EndDate "B", the text is the label, two spaces, then "A-B". A
		// missing key shows as "null" in its place.
		holder.validity_date.setText("有效期  "+datas.get(position).get("StartDate")+"-"+datas.get(position).get("EndDate"));
		holder.city.setText(""+datas.get(position).get("CityNames"));
		holder.type.setText(""+datas.get(position).get("CategoryNames"));
		holder.coupon_class.setText(""+datas.get(position).get("CategoryName"));
		holder.coupon_discount.setText(""+datas.get(position).get("ShowMoney"));
		holder.danwei.setText(""+datas.get(position).get("ShowSuffix"));
		return convertView;
	}
	/**
	 * Only forwards to setTextColor; it exists so each styling call reads the same way.
	 */
	private void setTexColor(TextView tv, int color){
		tv.setTextColor(color);
	}
	/**
	 * The line and background fields are TextViews that are used only for their backgrounds.
	 */
	class ViewHolder {
		TextView top_line;
		TextView bottom_line;
		TextView left_bg;
		TextView right_bg;
		TextView title;
		TextView validity_date;
		TextView city;
		TextView type;
		TextView coupon_class;
		TextView coupon_discount;
		TextView danwei;
		TextView no_user;
	}
}
