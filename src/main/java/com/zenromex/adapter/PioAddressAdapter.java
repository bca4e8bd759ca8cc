/*
 * Binds a list of map search tips to two-line rows, with the name above the district. Recycled
 * rows are reused through a ViewHolder stored in the view tag. The list reference is kept as
 * passed in, so the owner must call notifyDataSetChanged after changing it.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.services.help.Tip;
import com.zenromex.activity.R;

import java.util.List;

/**
 * 输入提示列表：名称在上，所在区在下。点击由 PoiKeywordSearchActivity 处理。
 */
public class PioAddressAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Tip> tips;

	public PioAddressAdapter(Context context, List<Tip> tips) {
		this.inflater = LayoutInflater.from(context);
		this.tips = tips;
	}

	@Override
	public int getCount() {
		return tips.size();
	}

	@Override
	public Object getItem(int position) {
		return tips.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated row looks up its two TextViews; a recycled row gets them back from
		// its tag, so each row calls findViewById just once.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.pio_address_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.pio_name);
			holder.district = (TextView) convertView.findViewById(R.id.pio_district);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(tips.get(position).getName());
		holder.district.setText(tips.get(position).getDistrict());
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView district;
	}
}
