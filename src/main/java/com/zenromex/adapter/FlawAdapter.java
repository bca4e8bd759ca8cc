/*
 * Shows one picture per map, each loaded from its ImageUrl. loadImage first asks DataService for a
 * cached file path and decodes a cached file on the spot. Otherwise it fetches the bitmap through
 * getHttpBitmapByThread and sets it when the listener fires. Once a picture is shown, tapping it
 * opens PictureActiity with the URL in the "image_url" extra.
 */
package com.zenromex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenromex.activity.PictureActiity;
import com.zenromex.activity.R;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FlawAdapter extends BaseAdapter{
	
	private List<Map<String,Object>> itemPics;
	private LayoutInflater inflater;
	private Context context;

	public FlawAdapter(Context context,List<Map<String,Object>> itemPics) {
		this.itemPics = itemPics;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return itemPics.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the picture map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_detais_flaw_item, null);
			holder.iv = (ImageView) convertView.findViewById(R.id.order_flaw_pic);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// Image loading runs on every bind, so a recycled view is loaded again for its new
		// position.
		this.loadImage(position, holder.iv, itemPics);
		return convertView;
	}
	
	/**
	 * 从缓存加载图片，没有缓存时从网络下载
	 * 
	 * @param pos
	 * @param imageView
	 * @param categorys
	 */
	private void loadImage(final int pos, final ImageView imageView,
			List<Map<String, Object>> categorys) {
		try {

			String imagePath = DataService.getInstance().loadCacheFile(
					"" + categorys.get(pos).get("ImageUrl"));
			// The path is used only if the file exists on disk. A null path or a missing file
			// falls through to the network fetch.
			if (imagePath != null && new File(imagePath).exists()) {
				imageView.setImageBitmap(BitmapFactory
						.decodeFile(imagePath));
				// The tap listener is set only after an image is shown, either from the cache here
				// or from the downloaded bitmap below.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("image_url",""
								+ itemPics.get(pos)
										.get("ImageUrl"));
						intent.setClass(context,PictureActiity.class);
						context.startActivity(intent);
					}
				});

			} else {
				DataService.getInstance().getHttpBitmapByThread(
						"" + categorys.get(pos).get("ImageUrl"),
						new BitmapCompleteListener() {
							@Override
							public void complete(Bitmap bitmap) {
								// A null bitmap means the fetch returned nothing, so the
								// placeholder drawable is shown and no tap listener is added.
								if (bitmap != null) {
									imageView.setImageBitmap(bitmap);
									imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent();
											intent.putExtra("image_url",""
													+ itemPics.get(pos)
															.get("ImageUrl"));
											intent.setClass(context,PictureActiity.class);
											context.startActivity(intent);
										}
									});
									
								} else {
									imageView
											.setImageResource(R.drawable.temp_pic);
								}
							}
						}, true);

			}
		} catch (Exception e) {
			// An exception from the cache lookup or the decode is printed, and the view keeps what
			// it showed before.
			e.printStackTrace();
		}
	}

	class ViewHolder{
		ImageView iv;
	}
}
