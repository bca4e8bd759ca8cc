/*
 * Shows a fixed strip of six month slots in a Gallery. Each slot's image depends on whether an
 * order exists at that index and on the order's status. The selected slot is drawn larger and is
 * the only one given a click listener, and setSelectItem moves the selection and redraws. Tapping
 * a slot that has an order opens logistics or order details by status. Tapping an empty slot sends
 * the what code to the handler.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenromex.activity.LogisticsActivity;
import com.zenromex.activity.OrderDetialsActivty;
import com.zenromex.activity.R;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.ViewUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GalleryAdapter extends BaseAdapter {
	private List<Map<String, Object>> datas;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Images for slots backed by an order, indexed by slot; both arrays have six entries.
	 */
	private int[] useredPics = { R.drawable.month_usered_one,
			R.drawable.month_usered_two, R.drawable.month_usered_three,
			R.drawable.month_usered_fore, R.drawable.month_usered_five,
			R.drawable.month_usered_six };
	/**
	 * Images for slots past the end of datas.
	 */
	private int[] unuseredPics = { R.drawable.month_unuser_one,
			R.drawable.month_unuser_two, R.drawable.month_unuser_three,
			R.drawable.month_unuser_fore, R.drawable.month_unuser_five,
			R.drawable.month_unuser_six };
	private int selectItem = 0;// 默认选中第一个
	private int pading;
	private int what;
	private Handler handler;

	public GalleryAdapter(Context context, List<Map<String, Object>> datas,
			Handler handler, int what) {
		this.context = context;
		this.pading = ViewUtil.Dp2Px(context, 2.0F);
		inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.handler = handler;
		this.what = what;
	}

	@Override
	public int getCount() {
		// The count comes from the image array, not from datas, so there are always six slots
		// whatever the data size.
		return useredPics.length;
	}

	@Override
	public Object getItem(int position) {
		return useredPics[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectItem(int selectItem) {
		// Redraws only when the selection actually changes.
		if (this.selectItem != selectItem) {
			this.selectItem = selectItem;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.month_top_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) view.findViewById(R.id.month_pic_itm);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Slots at or past datas.size() have no order, so with two orders slots 2 to 5 show unused
		// images. Status "1" replaces the slot image with month_being.
		if (datas != null && datas.size() > position) {
			if ("1".equals("" + datas.get(position).get("OrderStatusTypeID"))) {
				holder.iv.setImageResource(R.drawable.month_being);
			} else {
				holder.iv.setImageResource(useredPics[position]);
			}
		} else {
			holder.iv.setImageResource(unuseredPics[position]);
		}
		holder.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The selected slot is 110 dp square and the others are 95 dp, each with 2 dp of side
		// padding set in the constructor.
		if (selectItem == position) {
			final int sPx = ViewUtil.Dp2Px(context, 110.0F);
			holder.iv.setLayoutParams(new Gallery.LayoutParams(sPx, sPx));
			setSeletedOnClick(holder.iv, position);
		} else {
			final int px = ViewUtil.Dp2Px(context, 95.0F);
			holder.iv.setLayoutParams(new Gallery.LayoutParams(px, px));
		}
		holder.iv.setPadding(pading, 0, pading, 0);

		return view;
	}

	private void setSeletedOnClick(ImageView iv, final int pos) {
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (datas != null && datas.size() > pos) {

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("order_id", ""
							+ datas.get(pos).get("OrderID"));
					
					// Status "1" opens logistics and "2" opens order details, each with the order
					// id under "order_id". Any other status only shows a toast.
					if("1".equals(""+datas.get(pos).get("OrderStatusTypeID"))){
						//导航进入物流
						IntentUtil.start_activity(context, LogisticsActivity.class,
								map);
					}else if("2".equals(""+datas.get(pos).get("OrderStatusTypeID"))){
						//订单详情
						IntentUtil.start_activity(context, OrderDetialsActivty.class,
								map);
					}else{
						MyToast.showToast(context, "已赠送给好友");
					}
					

				} else {
					// A selected slot with no order sends an empty message with the what code
					// given to the constructor.
					handler.obtainMessage(what).sendToTarget();
				}

			}
		});
	}

	class ViewHolder {
		ImageView iv;
	}

}
