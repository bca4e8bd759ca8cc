/*
 * Loads the logistics status list for the order id passed in the intent and shows it. The first
 * two entries fill fixed views at the top, and each later entry becomes an inflated row in
 * logisticList. A successful reply reaches initData through the listener's disposeToAarray. A
 * failure reaches handler with the ERR code, which shows the empty view and a toast. Each picture
 * comes from a cached file when one exists and is downloaded otherwise.
 */
package com.zenromex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogisticsActivity extends BaseActivity implements View.OnClickListener{
	private LayoutInflater inflater;
	
	private LinearLayout logisticList,hasData,noData,progress;
	private TextView title,back_text,right_btn,date_1,state_1,state_2,value;
	private ImageView proIv_1,proIv_2;
	/**
	 * Taken from the "order_id" intent extra, appended to the status URL, and passed on again when
	 * the order details screen is opened.
	 */
	private String orderId;
	
	/**
	 * Code the request posts to handler on failure; only this code is handled there, since success
	 * is delivered through the listener.
	 */
	private final int ERR=99;
	private final int SUC=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logistics_activity);
		
		orderId=getIntent().getStringExtra("order_id");
		
		findViewById();
	}

	private void findViewById() {
		inflater=LayoutInflater.from(this);
		logisticList=(LinearLayout) findViewById(R.id.logistic_list);
		back_text=(TextView) findViewById(R.id.back_text);
		title=(TextView) findViewById(R.id.title_text);
		right_btn=(TextView) findViewById(R.id.right_text);
		
		proIv_1=(ImageView) findViewById(R.id.logistics_pro_pic);
		proIv_2=(ImageView) findViewById(R.id.logistics_state_pic_1);
		
		date_1=(TextView) findViewById(R.id.logistics_date_1);
		state_1=(TextView) findViewById(R.id.logistics_pro_state);
		state_2=(TextView) findViewById(R.id.logistics_state_1);
		value=(TextView) findViewById(R.id.logistics_pro_value);
		
		hasData=(LinearLayout) findViewById(R.id.logistics_has_data);
		noData=(LinearLayout) findViewById(R.id.logistics_no_data);
		progress=(LinearLayout) findViewById(R.id.progressBar);
		
		setViewAtt();
	}
	private void setViewAtt() {
		title.setText("物流状态");
		
		back_text.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		
		loadDate();
	}
	
	/**
	 * Needs at least two entries: index 0 fills the date, the first state, the ratio and the
	 * product image, and index 1 fills the second state and its image. With zero or one entry the
	 * empty view is shown instead. Entries from index 2 on each add a row, so a list of 5 entries
	 * adds rows for indexes 2, 3 and 4.
	 */
	private void initData(List<Map<String, Object>> datas){
		if(datas.size()>1){
			checkData(true);
			
			date_1.setText(""+datas.get(0).get("CreateTime"));
			state_1.setText(""+datas.get(0).get("StatusName"));
			state_2.setText(""+datas.get(1).get("StatusName"));
			// Ratio is shown as a percentage, e.g. a value of 60 displays as "60%".
			value.setText((datas.get(0).get("Ratio"))+"%");
			loadImages(0, proIv_1, datas);
			loadImages(1, proIv_2, datas);
			
			if(datas.size()>2){
				for(int i=2;i<datas.size();i++){
					View view=inflater.inflate(R.layout.logistics_item,null);
					
					ImageView itemPic=(ImageView) view.findViewById(R.id.logistics_item_pic);
					TextView date = (TextView) view.findViewById(R.id.logistics_item_date);
					TextView state= (TextView) view.findViewById(R.id.logistics_item_state);
					date.setText(""+datas.get(i).get("CreateTime"));
					state.setText(""+datas.get(i).get("StatusName"));
					
					loadImages(i, itemPic, datas);
					
					logisticList.addView(view);
				}
			}
		}else{
			checkData(false);
		}
	}
	
	private void checkData(boolean isShow){
		if(isShow){
			hasData.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
		}else{
			hasData.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
		}
	}
	
	private void showProgress(boolean state){
		if(state){
			progress.setVisibility(View.VISIBLE);
		}else{
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the spinner before the request; on success the listener hides it and hands the parsed
	 * list to initData.
	 */
	private void loadDate(){
		showProgress(true);
		
		String url=UserData.getIp(this) + HttpUrlUnit.getInstance(this).logistics_STATE+orderId;
		//发起请求
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url,SUC, ERR,new AsyncTaskListener() {
			
			@Override
			public void disposeToString(String result) {
				
			}
			
			@Override
			public void disposeToAarray(List<Map<String, Object>> result) {
				showProgress(false);
				initData(result);
			}
		});
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case ERR:
				showProgress(false);
				checkData(false);
				MyToast.showToast(LogisticsActivity.this, "获取物流信息失败");
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Tries the cached copy of the entry's ImgUrl first and decodes it directly; if the lookup
	 * throws, returns null or names a file that is gone, the image is fetched in the background
	 * instead.
	 */
	private void loadImages(final int pos, final ImageView iv, List<Map<String, Object>> datas){
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(""+datas.get(pos).get("ImgUrl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(imagePath != null && new File(imagePath).exists()){
			iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}else{
			DataService.getInstance().getHttpBitmapByThread(datas.get(pos).get("ImgUrl")+"", new BitmapCompleteListener() {
				@Override
				public void complete(Bitmap bitmap) {
					if(bitmap != null){
						iv.setImageBitmap(bitmap);
					}else{
						// A failed download shows this fallback drawable instead of leaving the
						// view blank.
						iv.setImageResource(R.drawable.receive_6);
					}
				}
			}, true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		// Opens the details for the same order and finishes this screen, so going back from the
		// details does not return here.
		case R.id.right_text:
			Map<String ,Object> map =new HashMap<String, Object>();
			map.put("order_id", orderId);
			IntentUtil.start_activity(this, OrderDetialsActivty.class, map);
			finish();
			break;
		default:
			break;
		}
	}

}
