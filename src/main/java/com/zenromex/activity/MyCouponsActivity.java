/*
 * Lists the user's coupons and lets them exchange a typed code for a new one. The select_coupons
 * extra picks the mode. "YES" posts an order-specific query whose raw JSON reply is parsed in the
 * handler, and a tap then hands the chosen row to PayOrderActivity through its static fields and
 * closes the screen. Any other value loads every coupon through AsyncTaskUnit, whose rows come
 * back through listener. Both paths end in initdata, which swaps the progress view for the list or
 * the empty view, and a successful exchange starts the same load again.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.zenromex.adapter.MyCouponAdapter;
import com.zenromex.adapter.SlelectCouponAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.progress.ProgressImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponsActivity extends BaseActivity implements PullDownScrollView.RefreshListener{
	@ViewInject(R.id.back_text)private TextView back_text;
	@ViewInject(R.id.right_text)private TextView right_text;
	@ViewInject(R.id.title_text)private TextView title;
	@ViewInject(R.id.my_coupon_input)private EditText input_num;
	@ViewInject(R.id.my_coupon_exchange)private TextView sumbit_exchange;
	@ViewInject(R.id.my_coupon_list)private ListView listView;
	@ViewInject(R.id.my_coupon_no_data)private LinearLayout no_data;
	@ViewInject(R.id.item_progressBar)private LinearLayout progress;
	@ViewInject(R.id.iv)private ImageView progress_iv;
	@ViewInject(R.id.refresh_root)private PullDownScrollView mPullDownScrollView;
	private String userCode;
	private String refreshDate;
	private MyCouponAdapter adapter;
	private SlelectCouponAdapter selectAdapter;
	/**
	 * The handler has no LOAD_SUC case because that path delivers rows through listener.
	 */
	private  final int LOAD_SUC=0,ERR=99,BINDING_SUC=1,COUPON_SUC=2;
	private List<Map<String,Object>> datas;
	private boolean isRefresh = false;
	/**
	 * Holds the select_coupons extra; only "YES" selects the order query and makes row taps return
	 * a coupon.
	 */
	private String checkCoupons;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_coupon);
		userCode = UserData.getUserCode(this);
		ViewUtils.inject(this);
		
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		
		setViewAttribute();
	}

	private void setViewAttribute(){
		title.setText("优惠券");
		back_text.setBackgroundResource(R.drawable.btn_back);
		checkCoupons = getIntent().getStringExtra("select_coupons");
		// Loading starts before the pull view is configured; the progress view stays until
		// initdata or the ERR branch calls checkData.
		showProgress(true);
		loadCouponsData();
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "+refreshDate);
		
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ERR:
				pdDismiss();
				// The list, or the empty view when there is none, takes the progress view's place.
				checkData(datas != null && datas.size() > 0);
				if(isRefresh){
					mPullDownScrollView.finishRefresh("上次刷新时间: "+ refreshDate);
				}
				showToast(R.string.load_err);
				break;
			case BINDING_SUC:	//兑换操作
				// The reply is parsed before the dialog is dismissed; on success bindingResult
				// starts a new load.
				bindingResult(msg.obj.toString());
				pdDismiss();
				break;
			case COUPON_SUC:	//订单解析
				// parseJosnCoupons returns null on a refused reply or bad JSON, so initdata then
				// shows the empty view.
				datas= parseJosnCoupons(msg.obj+"");
				initdata(datas);
				if(isRefresh){
					mPullDownScrollView.finishRefresh("上次刷新时间: "+ refreshDate);
					// refreshDate was already stamped when the load began, so the header shows the
					// request start time; here it is updated again only on a refresh, unlike in
					// listener.
					refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				}
				
				break;
			}
		}
	};
	
	private AsyncTaskListener listener = new AsyncTaskListener() {
		@Override
		public void disposeToString(String result) {
			
		}
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			// Rows for the all-coupons path arrive here, not in the handler.
			datas = result;
			initdata(datas);
			if(isRefresh){
				mPullDownScrollView.finishRefresh("上次刷新时间: "+ refreshDate);
			}
			refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		
		}
	};
	
	/********************************
	 * 功能：返回事件
	 * @param v
	 *******************************/
	@OnClick(R.id.back_text)
	private void back(View v){
		this.finish();
	}
	
	@OnClick(R.id.my_coupon_exchange)
	private void binding(View v){
		// 绑定优惠券
		bindingCoupon();
	}
	
	@OnItemClick(R.id.my_coupon_list)
	private void selectedCoupon(AdapterView<?> parent, View view, int pos, long id){
		if("YES".equals(checkCoupons)){	//选择优惠券进入
			PayOrderActivity.isRefreshCoupons= true;
			// The tapped position indexes datas directly, so it matches the rows last given to the
			// adapter.
			PayOrderActivity.selectCoupons = datas.get(pos);
			finish();
		}
	}
	
	//判断是否有数据
		private void checkData(boolean isHasData){
			// Hides the progress view on every call; initdata and the ERR branch rely on this to
			// end the loading state.
			progress.setVisibility(View.GONE);
			if(isHasData){
				no_data.setVisibility(View.GONE);
			}else{
				no_data.setVisibility(View.VISIBLE);
			}
		}
		
		private void showProgress(boolean isShowing){
			// The empty view is hidden in both cases, so showing or hiding progress never reveals
			// it.
			no_data.setVisibility(View.GONE);
			if(isShowing){
				progress.setVisibility(View.VISIBLE);
				ProgressImage.StarProgress(progress_iv);
			}else{
				progress.setVisibility(View.GONE);
			}
		}
	
	//初始化数据
	private void initdata(List<Map<String,Object>> datas){
		// A new MyCouponAdapter is built for each load rather than updating the old one.
		if(datas!=null && datas.size() >0){
			checkData(true);
			adapter = new MyCouponAdapter(this,datas);
			listView.setAdapter(adapter);
		}else{
			checkData(false);
		}
	}
	
	//解析返回的优惠券码数据
	private List<Map<String,Object>> parseJosnCoupons(String json){
		Log.i("--------", "json-1-----"+json);
		List<Map<String,Object>> datas=null;
		try {
			JSONObject response = new JSONObject(json);
			// Example: a reply with IsSuccess "true" and a ReturnObject of two JSON objects gives
			// a list of two maps; any other IsSuccess shows ReturnString and returns null.
			// ReturnObject is read as a string and parsed again as an array.
			if("true".equals(response.getString("IsSuccess"))){
				datas = new ArrayList<Map<String,Object>>();
				JSONArray ja = new JSONArray(response.getString("ReturnObject"));
				for(int i=0;i<ja.length();i++){
					JSONObject jb=(JSONObject) ja.get(i);
					Map<String, Object> map=JsonUtils.jsonToMap(jb);
					datas.add(map);
				}
			}else{
				showToast(response.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
	//绑定后的操作
	private void bindingResult(String result){
		try {
			JSONObject jsonObject = new JSONObject(result);
			if("true".equals(jsonObject.getString("IsSuccess"))){
				// isRefresh is set so the reload also closes the pull header and stamps the time;
				// the input is cleared only on success.
				isRefresh = true;
				loadCouponsData();
				showToast("兑换成功");
				input_num.setText("");
			}else{
				showToast(jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//加载优惠券
	private void loadCouponsData(){
		// Stamped at the start of every load, before either request is sent.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		if("YES".equals(checkCoupons)){	//订单选择优惠券
			String url =UserData.getIp(this)+HttpUrlUnit.getInstance(this).get_Available_COUPONS;
			try {
				// The order path does not use AsyncTaskUnit; its reply comes back raw as
				// COUPON_SUC.
				HttpUtils.doPostByThread(url, COUPON_SUC, ERR, handler, getJsonFromProduct());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).get_ALL_COUPONS+userCode;
			AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, LOAD_SUC, ERR, listener);
		}
	}
	
	private JSONObject getJsonFromProduct() throws JSONException{
		JSONObject jb =new JSONObject();
		jb.put("UserCode",AES.Encrypt(userCode));
		// TypeID and OrderID come from the intent that opened this screen; GetType is always MORE.
		jb.put("TypeID", AES.Encrypt(getIntent().getStringExtra("TypeID")));
		jb.put("OrderID", AES.Encrypt(getIntent().getStringExtra("OrderID")));
		jb.put("GetType", AES.Encrypt("MORE"));
		return jb;
	}
	private void bindingCoupon(){
		// Surrounding spaces are trimmed, so a code of only spaces fails checkChar.
		String CouponCode = input_num.getText().toString().trim();
		String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).binding_COUPON;
		if(checkChar(CouponCode)){
			pdShowing();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("UserCode",AES.Encrypt(userCode));
				jsonObject.put("CouponCode", AES.Encrypt(CouponCode));
				HttpUtils.doPostByThread(url, BINDING_SUC, ERR, handler, jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Example: null and "" are rejected with a toast; any non-empty string passes, with no format
	 * check.
	 */
	private boolean checkChar(String couponCode){
		boolean valid= true;
		if(couponCode==null || couponCode.length()<1){
			showToast("优惠券码不可为空");
			valid=false;
		}
		return valid;
	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Marks the load as a pull refresh so its reply closes the header.
		isRefresh = true;
		loadCouponsData();
	}
}
