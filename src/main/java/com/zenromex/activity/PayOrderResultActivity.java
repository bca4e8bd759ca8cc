/*
 * Shows the outcome of a payment and routes the user onward. onCreate injects views, then
 * setViewAttribute calls getIntentData, which reads the order extras and posts them AES-encrypted
 * to the pay-result endpoint. The handler passes a SUC reply to parserResult, which fills the
 * fields and sets isMonthService from TypeID. That flag later decides whether the order-state
 * button opens order confirmation or logistics.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderResultActivity extends BaseActivity {
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	
	@ViewInject(R.id.pay_result_order_id)
	private TextView order_id;
	
	@ViewInject(R.id.pay_result_)
	private TextView pay_result;
	
	@ViewInject(R.id.pay_result_pay_date)
	private TextView pay_time;
	
	@ViewInject(R.id.pay_result_get_date)
	private TextView get_time;
	
	@ViewInject(R.id.pay_result_money)
	private TextView money;
	
	@ViewInject(R.id.pay_result_hint_text)
	private TextView hint;
	
	@ViewInject(R.id.pay_result_order_state)
	private TextView order_state;
	
	@ViewInject(R.id.pay_result_date_txt)
	private TextView date_tiitle;
	
	@ViewInject(R.id.pay_result_go_to_home)
	private TextView go_home;
	
	private String userCode;
	private String payType;
	private String orderId;
	private String typeId;
	private String orderMoney;
	private final int SUC = 0, ERR = 99;
	/**
	 * Starts true, so a tap on the state button before a result arrives goes to the confirmation
	 * screen.
	 */
	private boolean isMonthService = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		ViewUtils.inject(this);
		userCode = UserData.getUserCode(this);
		setViewAttribute();
		
	}
	
	/**
	 * Must run before getPayResultData, because changeToJson reads the ids set here.
	 */
	private void getIntentData() {
		orderId = getIntent().getStringExtra("OrderID");
		typeId = getIntent().getStringExtra("TypeID");
		payType = getIntent().getStringExtra("PayType");
		orderMoney = getIntent().getStringExtra("OrderMoey");
		
		getPayResultData();
	}
	
	private void setViewAttribute() {
		title.setText("付款成功");
		back_text.setBackgroundResource(R.drawable.btn_back);
		
		getIntentData();
	}
	
	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}
	
	@OnClick(R.id.pay_result_order_state)
	private void orderState(View v){
		// Month-service orders pass the id as "m_order_id" to the confirmation screen; other
		// orders pass "order_id" to logistics. Either way this screen closes.
		if(isMonthService){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("m_order_id", orderId);
			IntentUtil.start_activity(PayOrderResultActivity.this, ConfirmingOrderctivity.class, map);
			finish();
		}else{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("order_id", orderId);
			IntentUtil.start_activity(this, LogisticsActivity.class, map);
			finish();
		}
	}
	
	@OnClick(R.id.pay_result_go_to_home)
	private void goToHome(View v){
		finish();
	}
	
	private void parserResult(String json){
		try{
			// A null or empty result map shows a failure toast instead of filling the fields.
			Map<String, Object> map = JsonUtils.jsonToNextMap(json);
			if(null != map && map.size() > 0){
				order_id.setText(orderId);
				pay_time.setText(map.get("PayTime") + "");
				get_time.setText(map.get("DateString") + "");
				// The amount shown is the order money minus PayMoneyRemain. An unparsable number
				// throws here, so the date title, state button and hint are left unset.
				money.setText("￥"+calculateSpreadMoney(orderMoney, map.get("PayMoneyRemain") + ""));
				// TypeID "2" marks a month service, which changes the date label, the button text
				// and the routing flag.
				if("2".equals(typeId)){
					date_tiitle.setText("起始时间");
					order_state.setText("立即召唤");
					isMonthService = true;
				}else{
					date_tiitle.setText("取件时间");
					order_state.setText("订单状态");
					isMonthService = false;
				}
				// The overdue hint depends only on the IsOutDate extra, not on the server reply.
				if("YES".equals(getIntent().getStringExtra("IsOutDate"))){
					hint.setVisibility(View.VISIBLE);
				}else{
					hint.setVisibility(View.GONE);
				}
			}else{
				showToast("获取支付结果失败");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				pdDismiss();
				parserResult(msg.obj + "");
				break;
			case ERR:
				pdDismiss();
				showToast(R.string.load_err);
				break;
			}
		};
	};
	
	/**
	 * Subtracts the second amount from the first, clamps a negative result to zero and formats
	 * with two decimals using the default locale. For example, 50 and 12.5 give "37.50", and 10
	 * and 12 give "0.00".
	 */
	private String calculateSpreadMoney(String toatalMoney, String minMoney){
		Double result = Double.parseDouble(toatalMoney) - Double.parseDouble(minMoney);
		if(result < 0)
			result = 0.00d;
		return String.format("%.2f", result);
	}
	
	
	private void getPayResultData(){
		pdShowing();
		String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).pay_RESULT;
		try {
			HttpUtils.doPostByThread(url, SUC, ERR, handler, changeToJson(orderId, typeId, payType));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each field is encrypted on its own with AES before being placed in the request body.
	 */
	private JSONObject changeToJson(String orderId, String typeId, String payType) throws JSONException{
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("TypeID", AES.Encrypt(typeId));
		jb.put("PayType", AES.Encrypt(payType));
		return jb;
	}
	
}
