/*
 * Lists order maps in one of two layouts, chosen by the orderState given at construction. A state
 * of 1 or less shows the paid amount and a pay button. A higher state shows the status name, plus
 * an extra-payment button when AppendMoney is positive. Taps never act directly: pay and extra-pay
 * send message 9 to the constructor's handler with OrderID, TypeID and PayType, and cancel sends
 * message 1 with OrderCategoryID and OrderID. Tapping the information block opens the details
 * screen with the order id, and icons come from the cache file or a download request.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.activity.OrderDetialsActivty;
import com.zenromex.activity.R;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> datas;
	/**
	 * Receives every pay and cancel request; the adapter performs no payment or cancel step
	 * itself.
	 */
	private Handler handler;
	private Context context;
	/**
	 * Only the constructor sets this value, so one adapter always renders a single layout mode.
	 */
	private int orderState = 1;

	public MyOrderAdapter(Handler handler, Context context, List<Map<String, Object>> datas, int orderState) {
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.context = context;
		this.orderState = orderState;
	}
	/**
	 * Replaces only the list reference. The caller must call notifyDataSetChanged afterwards for
	 * the list to redraw.
	 */
	public void setDatas(List<Map<String, Object>> datas){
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_order_item, null);
			holder = new ViewHolder();
			holder.order_icon = (ImageView) convertView.findViewById(R.id.order_icon);
			holder.order_type = (TextView) convertView.findViewById(R.id.order_type);
			holder.order_state = (TextView) convertView.findViewById(R.id.order_state);
			holder.order_number = (TextView) convertView.findViewById(R.id.order_number);
			holder.order_money = (TextView) convertView.findViewById(R.id.order_total_money);
			holder.paid_moey = (TextView) convertView.findViewById(R.id.order_paid_money);
			holder.order_time = (TextView) convertView.findViewById(R.id.order_time_money);
			holder.order_cancel = (TextView) convertView.findViewById(R.id.order_cancel_left);
			holder.order_paing = (TextView) convertView.findViewById(R.id.order_pay_right);
			holder.paidMoney_group = (LinearLayout) convertView.findViewById(R.id.order_paid_money_group);
			holder.append_group = (RelativeLayout) convertView.findViewById(R.id.order_append_layout);
			holder.pay_group = (RelativeLayout) convertView.findViewById(R.id.order_pay_layout);
			holder.order_line = (TextView) convertView.findViewById(R.id.order_line);
			holder.order_information = (RelativeLayout) convertView.findViewById(R.id.order_imformation_layout);
			holder.append_money = (TextView) convertView.findViewById(R.id.order_append_right);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each branch sets the visibility of every group it touches, because rows are recycled
		// between the two kinds of order.
		if (orderState <= 1) {
			holder.paidMoney_group.setVisibility(View.VISIBLE);
			holder.order_state.setVisibility(View.GONE);
			holder.paid_moey.setText("￥" + datas.get(position).get("PaidMoney"));
			holder.append_group.setVisibility(View.GONE);
			holder.pay_group.setVisibility(View.VISIBLE);
			holder.order_line.setVisibility(View.VISIBLE);
			// This branch passes PayType "1" with the normal pay button; the else branch passes
			// "2" with the extra-pay text.
			payOrderMoeny("" + datas.get(position).get("OrderID"),
					"" + datas.get(position).get("OrderCategoryID"), "1", holder.order_paing);
		} else {
			holder.paidMoney_group.setVisibility(View.GONE);
			holder.order_state.setVisibility(View.VISIBLE);
			holder.order_state.setText("" + datas.get(position).get("OrderStatusName"));
			holder.pay_group.setVisibility(View.GONE);
			// AppendMoney must parse as a number. A missing key gives "null", and parseDouble then
			// throws NumberFormatException out of getView. For example, "0" hides the group, while
			// "12.5" shows it with 12.5 in the label.
			if (Double.parseDouble("" + datas.get(position).get("AppendMoney")) > 0) {
				holder.order_line.setVisibility(View.VISIBLE);
				holder.append_group.setVisibility(View.VISIBLE);
				holder.append_money.setText("追加支付（￥"+datas.get(position).get("AppendMoney")+"）");
			} else {
				holder.append_group.setVisibility(View.GONE);
				holder.order_line.setVisibility(View.GONE);
			}
			// The listener is attached even when the group is hidden; it only takes effect while
			// the group is visible.
			payOrderMoeny("" + datas.get(position).get("OrderID"),
					"" + datas.get(position).get("OrderCategoryID"), "2", holder.append_money);
		}
		// The listeners below are attached again on every bind, so a recycled row always acts for
		// the order it now shows.
		loadImage(position, holder.order_icon, datas);
		holder.order_type.setText("" + datas.get(position).get("CategoryName"));
		holder.order_number.setText("" + datas.get(position).get("OrderID"));
		holder.order_money.setText("￥" + datas.get(position).get("RealPrice"));
		holder.order_time.setText("" + datas.get(position).get("ServiceDate"));
		enterOrderDetails(holder.order_information, "" + datas.get(position).get("OrderID"));
		cancelOrder("" + datas.get(position).get("OrderID"), holder.order_cancel,
				"" + datas.get(position).get("OrderCategoryID"));
		return convertView;
	}

	private void payOrderMoeny(final String orderId, final String typeID, final String payType, TextView pay) {
		pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getPayType(orderId, typeID, payType);
			}
		});
	}

	/**
	 * Sends message 9 with this map as obj; the handler's owner reads the OrderID, TypeID and
	 * PayType keys.
	 */
	private void getPayType(String orderId, String typeID, String payType) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("OrderID", orderId);
		map.put("TypeID", typeID);
		map.put("PayType", payType);
		handler.obtainMessage(9, map).sendToTarget();
	}

	/**
	 * Unlike getPayType, this method builds a Map<String, String>, so the receiver of message 1
	 * must cast obj to that type.
	 */
	private void cancelOrder(final String orderId, TextView cancel, final String orderType) {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("OrderCategoryID", orderType);
				map.put("OrderID", orderId);
				handler.obtainMessage(1, map).sendToTarget();
			}
		});
	}

	/**
	 * Each bind replaces the listener, so the details screen always opens with the order id the
	 * row currently shows.
	 */
	private void enterOrderDetails(RelativeLayout order_information, final String orderId) {
		order_information.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("order_id", orderId);
				IntentUtil.start_activity(context, OrderDetialsActivty.class, map);
			}
		});
	}

	/**
	 * Checks the local cache first. If loadCacheFile returns the path of an existing file, the
	 * bitmap is decoded at once on the calling thread. Otherwise the icon is requested through
	 * getHttpBitmapByThread, and the listener sets the bitmap, or the default order icon when the
	 * result is null. Any exception from the lookup or the request is printed, and the icon is
	 * left unchanged.
	 */
	private void loadImage(int pos, final ImageView imageView, List<Map<String, Object>> categorys) {
		String url = null;
		// The row's view remembers the icon it shows now; a late icon for an earlier order is dropped.
		final String icon = "" + categorys.get(pos).get("IconUrl");
		imageView.setTag(icon);
		try {
			url = DataService.getInstance().loadCacheFile("" + categorys.get(pos).get("IconUrl"));
			if (url != null && new File(url).exists()) {
				imageView.setImageBitmap(BitmapFactory.decodeFile(url));
			} else {
				DataService.getInstance().getHttpBitmapByThread("" + categorys.get(pos).get("IconUrl"), new BitmapCompleteListener() {

					@Override
					public void complete(Bitmap bitmap) {
						if (!icon.equals(imageView.getTag())) return;
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(R.drawable.order_default_icon);
						}
					}
				}, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class ViewHolder {
		ImageView order_icon;
		TextView order_type;
		TextView order_state;
		TextView order_number;
		TextView order_money;
		TextView paid_moey;
		TextView order_time;
		TextView order_cancel;
		TextView order_paing;
		LinearLayout paidMoney_group;
		RelativeLayout append_group;
		RelativeLayout pay_group;
		TextView order_line;
		RelativeLayout order_information;
		TextView append_money;
	}
}
