/*
 * Binds a list of message maps to rows that show a title, the content and the creation time, and
 * reuses inflated rows through a holder kept in the view's tag. Each row's "next" area is hidden
 * when URLType is "0". Otherwise a tap opens a web-view screen with the whole message map when
 * URLType is "1", or the activity whose class name is in ClickURL.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.activity.R;
import com.zenromex.activity.WebViewStaticActivity;
import com.zenromex.tool.unit.IntentUtil;

import java.util.List;
import java.util.Map;

public class MessageAdatapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Each map is read by key. A missing key shows as the text "null", because every value is
	 * concatenated onto an empty string.
	 */
	private List<Map<String, Object>> datas;
	private Context context;

	public MessageAdatapter(Context context, List<Map<String, Object>> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.context = context;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated without a parent, so its root's layout parameters are not taken
			// from the list.
			convertView = inflater.inflate(R.layout.message_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.message_title);
			holder.deatil = (TextView) convertView.findViewById(R.id.message_deatil);
			holder.date = (TextView) convertView.findViewById(R.id.message_date);
			holder.go_to_next = (LinearLayout) convertView.findViewById(R.id.message_next);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText("" + datas.get(position).get("MsgTitle"));
		holder.deatil.setText("" + datas.get(position).get("MsgContent"));
		holder.date.setText("" + datas.get(position).get("CreateTime"));
		// Comparing the string form means both a numeric 0 and the string "0" hide the link.
		if("0".equals(""+datas.get(position).get("URLType"))){
			holder.go_to_next.setVisibility(View.GONE);
		}else{
			holder.go_to_next.setVisibility(View.VISIBLE);
			// Opens the message target only when the "next" link is tapped
			holder.go_to_next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if("1".equals(""+datas.get(position).get("URLType"))){
						IntentUtil.start_activity(context, WebViewStaticActivity.class, datas.get(position));
					}else{
						try {
							// Any URLType other than "0" or "1" lands here. ClickURL must hold a
							// fully qualified class name; otherwise the ClassNotFoundException is
							// caught, its trace is printed and the tap does nothing.
							Class<?> calss = Class.forName(""+datas.get(position).get("ClickURL"));
							IntentUtil.start_activity(context, calss);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Keeps the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	class ViewHolder {
		TextView title;
		TextView deatil;
		TextView date;
		LinearLayout go_to_next;
	}
}
