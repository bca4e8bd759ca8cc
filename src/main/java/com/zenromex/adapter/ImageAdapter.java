/*
 * Feeds an endless banner: it reports Integer.MAX_VALUE items and maps each position onto the
 * image list with a modulo. getView loads each banner image from a cached file when DataService
 * has one, otherwise fetches it over the network, and then sets a click handler. A tap opens the
 * login screen, a native activity named by PageUrl, or a web view activity. The choice depends on
 * the item's IsNeedLogin and IsStatic flags and on the saved user code.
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

import com.zenromex.activity.LoginActivity;
import com.zenromex.activity.R;
import com.zenromex.activity.WebViewActActivity;
import com.zenromex.activity.WebViewActivity;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.UserData;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The holder is a field rather than a local, so each getView call overwrites it.
	 */
	ViewHolder holder = null;

	private List<Map<String, Object>> images;
	private LayoutInflater mInflater;

	public ImageAdapter(Context c) {
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ImageAdapter(Context c,List<Map<String, Object>> images) {
		mContext = c;
		this.images = images;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount() {
		// Integer.MAX_VALUE lets the view scroll with no end. Every index below is taken modulo
		// images.size(), so with 3 images position 7 shows image 1.
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{
		ImageView iv;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.home_act_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.imgView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(
					"" + images.get(position % images.size()).get("appIndexImage"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imagePath != null && new File(imagePath).exists()) {
			holder.iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			// A final copy of the ImageView is captured so that the async callback sets the image
			// on this row's view.
			final ImageView iv = holder.iv;
			DataService.getInstance().getHttpBitmapByThread(
					"" + images.get(position % images.size()).get("appIndexImage"),
					new BitmapCompleteListener() {
						@Override
						public void complete(Bitmap bitmap) {
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
							} else {
								// A null bitmap falls back to the default product drawable.
								iv.setImageResource(R.drawable.home_product_default);
							}
						}
					}, true);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// IsNeedLogin "1" with a user code of "NO" sends the user to LoginActivity
					// instead of the target.
					if("1".equals(""+images.get(position % images.size()).get("IsNeedLogin"))){
						if("NO".equals(UserData.getUserCode(mContext))){
							IntentUtil.start_activity(mContext, LoginActivity.class);
						}else{
							if("0".equals(""+images.get(position % images.size()).get("IsStatic"))){
								// For IsStatic "0", PageUrl holds a class name that is loaded by
								// reflection and started as an activity. A name that does not
								// resolve throws ClassNotFoundException, which is printed, and
								// nothing opens.
								Class<?> calss = Class.forName(""+images.get(position % images.size()).get("PageUrl"));
								IntentUtil.start_activity(mContext, calss);
							}else{
								// Other items pass the whole item map to
								// IntentUtil.start_activity. The login-gated path uses
								// WebViewActActivity and the other path uses WebViewActivity.
								IntentUtil.start_activity(mContext, WebViewActActivity.class,images.get(position % images.size()));
							}
						}
					}else{
						if("0".equals(""+images.get(position % images.size()).get("IsStatic"))){
							Class<?> calss = Class.forName(""+images.get(position % images.size()).get("PageUrl"));
							IntentUtil.start_activity(mContext, calss);
						}else{
							IntentUtil.start_activity(mContext, WebViewActivity.class,images.get(position % images.size()));
						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		return convertView;
	}

}
