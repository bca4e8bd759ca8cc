/*
 * Displays detail item maps as rows showing a name, an introduction and an image, recycling rows
 * through a holder kept in the view's tag. Each image is decoded from its cache file when one
 * exists. Otherwise it is requested through getHttpBitmapByThread, whose callback sets the bitmap
 * or a fallback picture.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenromex.activity.R;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ShoeDeatilsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The caller's list is stored as given and read by position in getView.
	 */
	private List<Map<String, Object>> datas;

	public ShoeDeatilsAdapter(Context context, List<Map<String, Object>> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// The row is inflated without a parent, so the list does not supply its root layout
			// parameters.
			convertView = inflater.inflate(R.layout.washing_shoe_deatils_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.product_image);
			holder.name = (TextView) convertView.findViewById(R.id.shoe_name);
			holder.body = (TextView) convertView.findViewById(R.id.shoe_body);
			holder.remark = (TextView) convertView.findViewById(R.id.shoe_remark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.body.setText(""+datas.get(position).get("Intro"));
		holder.name.setText(""+datas.get(position).get("ItemName"));
		loadImage(holder.iv, ""+datas.get(position).get("ImageUrl"));
		return convertView;
	}

	/**
	 * If loadCacheFile throws, the trace is printed, imagePath stays null and the network path is
	 * taken.
	 */
	private void loadImage(final ImageView iv, String url) {
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imagePath != null && new File(imagePath).exists()) {
			iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			DataService.getInstance().getHttpBitmapByThread(url, new BitmapCompleteListener() {
				
				@Override
				public void complete(Bitmap bitmap) {
					// A null bitmap from the request leads to the fallback drawable, so the row
					// never stays on an earlier image.
					if (bitmap != null) {
						iv.setImageBitmap(bitmap);
					} else {
						iv.setImageResource(R.drawable.car_longing_pic);
					}
				}
			}, true);
		}
	}

	class ViewHolder {
		ImageView iv;
		TextView name;
		TextView body;
		TextView remark;
	}
}
