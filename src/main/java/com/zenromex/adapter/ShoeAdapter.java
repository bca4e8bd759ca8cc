/*
 * Shows washable product maps with price, names, remark, image and a current count, and passes add
 * and remove taps to the handler. The count comes from the separate products list, matched by
 * ProOrderCategoryCode against each PieceProduct's category id, so it changes only when that list
 * changes and the view is redrawn. Taps on the body area or the image open the details screen with
 * the row's map.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.activity.R;
import com.zenromex.activity.WashingShoeActvity;
import com.zenromex.activity.WashingShoeDeatisActivity;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.PieceProduct;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ShoeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> datas;
	private Context context;
	/**
	 * Held as the caller's reference; checkCount scans it on every bind, so updates to it show
	 * after the list redraws.
	 */
	private List<PieceProduct> products;
	private Handler handler;

	public ShoeAdapter(Context context, List<Map<String, Object>> datas, List<PieceProduct> products, Handler handler) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
		this.context = context;
		this.products = products;
		this.handler = handler;
	}

	@Override
	public int getCount() {

		return datas.size();
	}

	@Override
	public Object getItem(int pos) {
		return datas.get(pos);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.washing_shoe_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.product_image);
			holder.add = (TextView) convertView.findViewById(R.id.shoe_add);
			holder.min = (TextView) convertView.findViewById(R.id.shoe_min);
			holder.count = (TextView) convertView.findViewById(R.id.shoe_count);
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.shoe_body_layout);
			holder.body = (TextView) convertView.findViewById(R.id.shoe_body);
			holder.remark = (TextView) convertView.findViewById(R.id.shoe_remark);
			holder.price = (TextView) convertView.findViewById(R.id.shoe_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For example, a Price of 30 gives "￥30/双".
		holder.price.setText("￥"+datas.get(position).get("Price")+"/双");
		holder.body.setText(""+datas.get(position).get("ProNames"));
		holder.remark.setText(""+datas.get(position).get("Remark"));
		loadImage(holder.iv, ""+datas.get(position).get("ImgUrl"));
		checkCount(""+datas.get(position).get("ProOrderCategoryCode"), holder.count);
		// Click listeners are attached again on every bind, because each one captures the row's
		// current position.
		addShoe(holder.add, position);
		minShoe(holder.min, position);
		goToNextDeatils(holder.layout, position);
		// The image and the body layout share the same target, so a tap on either opens the same
		// details.
		goToNextDeatils(holder.iv, position);
		return convertView;
	}
	private void goToNextDeatils(View v, final int pos){
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IntentUtil.start_activity(context, WashingShoeDeatisActivity.class,datas.get(pos));
			}
		});
	}
	private void addShoe(final TextView add, final int pos) {
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler reads this static field to know which row was tapped, so it must be
				// set before the message is sent. ADD_SHOE's obj is the tapped TextView.
				WashingShoeActvity.pos = pos;
				handler.obtainMessage(WashingShoeActvity.ADD_SHOE, add).sendToTarget();
			}
		});
	}

	private void minShoe(final TextView min, final int pos) {
		min.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// MIN_SHOE uses the same static position handoff as add.
				WashingShoeActvity.pos = pos;
				handler.obtainMessage(WashingShoeActvity.MIN_SHOE, min).sendToTarget();
			}
		});
	}

	/**
	 * Scans linearly and takes the first match, showing "0" when nothing matches. For example,
	 * with products whose ids are "A" and "B", a pCode of "B" shows B's count and a pCode of "C"
	 * shows 0.
	 */
	private void checkCount(String pCode, TextView count) {
		PieceProduct pp = null;
		for (int i = 0; i < products.size(); i++) {
			if (pCode.equals(products.get(i).getCategoryID())) {
				pp = products.get(i);
				break;
			}
		}
		if (pp != null) {
			count.setText(pp.getCount() + "");
		} else {
			count.setText("0");
		}
	}

	/**
	 * Same cache-then-request flow as the other adapters. If ImgUrl is missing, the url is the
	 * text "null", which is used as the key.
	 */
	private void loadImage(final ImageView iv, String url) {
		String imagePath = null;
		// The row's view remembers the image it shows now; a late image for an earlier row is dropped.
		iv.setTag(url);
		try {
			imagePath = DataService.getInstance().loadCacheFile(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the cache lookup threw, imagePath stays null and the image is requested over the
		// network instead.
		if (imagePath != null && new File(imagePath).exists()) {
			iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			DataService.getInstance().getHttpBitmapByThread(url, new BitmapCompleteListener() {

				@Override
				public void complete(Bitmap bitmap) {
					if (!url.equals(iv.getTag())) return;
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
					} else {
						iv.setImageResource(R.drawable.car_longing_pic);
					}
				}
			}, true);
		}
	}

	/**
	 * The holder is created once per inflated row and read back from the tag on reuse.
	 */
	class ViewHolder {
		ImageView iv;
		TextView add;
		TextView min;
		TextView count;
		TextView body;
		TextView remark;
		TextView price;
		RelativeLayout layout;
	}
}
