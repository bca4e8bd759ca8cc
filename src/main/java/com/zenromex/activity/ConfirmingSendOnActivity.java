/*
 * Asks whether an order's next service should be sent out or called back. The title and message
 * show the stored service count plus one. Sending forwards the order id and count to the send
 * screen. Calling back first queries the user's basket count, and the reply picks the order
 * confirmation screen when the basket is not empty, or the basket screen when it is.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订单派送费确认 - 派送费
 * 
 *
 */
public class ConfirmingSendOnActivity extends BaseActivity {


	@ViewInject(R.id.title_text)
	private TextView title;
	
	@ViewInject(R.id.back_text)
	private TextView back_text;
	
	@ViewInject(R.id.right_text)
	private TextView right_text;
	
	@ViewInject(R.id.confirming_send)
	private TextView send_on;
	
	@ViewInject(R.id.confirming_call)
	private TextView call;
	
	@ViewInject(R.id.confirming_severce_count)
	private TextView service_count;
	
	private String serviceCount;
	private String serviceId;
	
	private final int SUC = 0;
	private final int ERR = 99;
	private String userCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirming_send_on);
		ViewUtils.inject(this);
		serviceId = getIntent().getStringExtra("m_order_id");
		serviceCount = getIntent().getStringExtra("m_order_count");
		userCode = UserData.getUserCode(this);
		setViewAttribute();
	}

	private void setViewAttribute(){
		// The count extra is zero-based for display, so "2" gives the third service.
		title.setText("第"+(Integer.parseInt(serviceCount)+1)+"次服务");
		back_text.setBackgroundResource(R.drawable.btn_back);
		service_count.setText("亲，您的第"+(Integer.parseInt(serviceCount)+1)+"篮服务暂未使用哦");
	}
	
	@OnClick({R.id.back_text})
	private void back(View view){
		finish();
	}

	/**
	 * 叫回服务
	 * @param view
	 */
	@OnClick({R.id.confirming_call})
	private void callService(View view){
		// The next screen depends on the basket query, so navigation waits for the handler.
		getBasketCount();
	}
	
	/**
	 * 派送费
	 * @param view
	 */
	@OnClick({R.id.confirming_send})
	private void sendService(View view){
		// Both extras are passed on unchanged to the send screen.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("m_order_id", serviceId);
		map.put("m_order_count", serviceCount);
		IntentUtil.start_activity(this, SendOnActivity.class, map);
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// The dialog is dismissed before parsing because the parse may finish this activity.
			case SUC:
				pdDismiss();
				parseBasketCount(msg.obj+"", serviceId);
				break;
			case ERR:
				showToast(R.string.load_err);
				pdDismiss();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 获取购物篮中的是否有数据
	 */
	private void getBasketCount(){
		pdShowing();
		// The user code is appended directly to the basket-count path.
		String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).basket_COUNT+userCode;
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}
	
	private void parseBasketCount(String json,String serviceId){
		try {
			JSONObject jsonObject = new JSONObject(json);
			String success = jsonObject.getString("IsSuccess");
			if ("true".equals(success)) {
				// Only a count above zero leads to order confirmation; zero or less goes to the
				// basket screen, and either way this screen closes. A failed reply shows the
				// server message and stays open.
				JSONObject jb = (JSONObject) jsonObject.get("ReturnObject");
				int count = Integer.parseInt(jb.getString("BasketCount"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("m_order_id", serviceId);
				if (count>0) {
					IntentUtil.start_activity(this, ConfirmingOrderctivity.class, map);
					finish();
				}else {
					IntentUtil.start_activity(this, ConfirmingBasketActivity.class, map);
					finish();
				}
			}else {
				showToast(jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
