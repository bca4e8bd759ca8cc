/*
 * Shows the monthly-wash offer to a user without a monthly order. It shows the loaded price, any
 * gifted services, and a way to buy the package or book the next service. onCreate parses the
 * order JSON passed in the intent and requests the product price; replies come back through
 * handler by message code. Each order button sets isToBuyMonthService and then asks the server for
 * the basket count. When that count arrives, parseBasketCount uses the flag to open either the
 * purchase screen or one of the two confirmation screens. Pull-to-refresh fetches the order data
 * again; getMonthServiceLister either re-renders this screen or switches to BookMonthActivity.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 包月洗、没有包月订单，用户下次预约包月洗
 * 
 */
public class BookMonthBNoOrderWashing extends BaseActivity implements PullDownScrollView.RefreshListener{

	@ViewInject(R.id.right_text)
	private TextView right_btn; 
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.refresh_root) 
	private PullDownScrollView mPullDownScrollView;//ScrollView
	@ViewInject(R.id.month_rule)
	private LinearLayout rule;//包月洗规则
	@ViewInject(R.id.month_valence)
	private LinearLayout valence; //包月价钱
	@ViewInject(R.id.month_price)
	private TextView total_price;//总价
	@ViewInject(R.id.month_old_price)
	private TextView month_old_price;//原价
	@ViewInject(R.id.month_remark)
	private TextView month_remark; //说明
	@ViewInject(R.id.month_be_gived_layout)
	private LinearLayout gived_layout;
	@ViewInject(R.id.month_be_gived_count)
	private TextView be_gived_count;//已领取多少次
	@ViewInject(R.id.month_sumbit_order)
	private Button sumbit_order;//提交订单
	
	private String userCode;
	/**
	 * Holds either the literal text "NULL", meaning no order data, or the text of a JSON object
	 * with m_OrderMonthService and GiftCount.
	 */
	private String orderData; //包月订单数据
	
	/**
	 * These are Message.what codes dispatched in handler; SUMBIT_ERR is shared by the
	 * product-price request and the refresh request.
	 */
	private final int MONTH_SERVICE_SUC = 5; //获取包月服务数据成功
	private final int SUMBIT_ERR = 99;	//数据加载失败
	private final int ADD_SUC = 3;	//提交数据成功
	private final int BASKET_SUC = 4; //购物篮中数据
	private final int BASKET_ERR = 97; //数据请求失败
	private final int GET_PRODUCT_SUC = 7; //获取商品数据成功
	private String refreshDate;//刷新时间
	
	/**
	 * Stays null until paserProductData parses Price, and sumbitMonthService refuses to continue
	 * while it is null.
	 */
	private String productMoney = null; //商品的价钱
	
	private int serviceCount = 0; //包月服务的数量
	private boolean isRefresh = false; //是否是下拉刷新
	/**
	 * Written by each order button just before getBasketCount, and read when the basket reply
	 * reaches parseBasketCount.
	 */
	private boolean isToBuyMonthService = true;//默认是购买包月服务
	private List<Map<String, Object>> monthServices;
	/**
	 * Filled from the basket reply and passed on as basket_count, or used to choose the
	 * confirmation screen.
	 */
	private int basketCount;//篮子里的数量
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_month_washing_2);
		userCode = UserData.getUserCode(this);
		ViewUtils.inject(this);
		orderData = getIntent().getStringExtra("order_data");	
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");//下拉刷新时间
		setViewAttribute();
		// The gift section is set from intent data at once, while the price arrives later through
		// GET_PRODUCT_SUC.
		parseOrderData(orderData);
		loadProductData();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setViewAttribute(){
		title.setText("包月洗"); 
		back_text.setBackgroundResource(R.drawable.btn_back);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "+refreshDate);
	}
	
	private void parseOrderData(String orderData){
		try {
			if("NULL".equals(orderData)){
				// INVISIBLE keeps the gift row's space in the layout, and monthServices stays
				// unset on this path.
				gived_layout.setVisibility(View.INVISIBLE);
			}else{
				JSONObject jb = new JSONObject(orderData) ;
				monthServices = getMonthServices(jb.getString("m_OrderMonthService"));//解析获取包月服务数据
				// GiftCount arrives as a string; a non-numeric value throws, and the catch below
				// leaves the gift row as it was.
				serviceCount = Integer.parseInt(jb.getString("GiftCount"));
				// At zero or below, visibility is not changed, so the row keeps whatever state the
				// layout or an earlier call gave it.
				if(serviceCount > 0){//大于0就有，更新TextView数量
					gived_layout.setVisibility(View.VISIBLE);
					be_gived_count.setText("已有"+serviceCount+"次（获赠）包月服务");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private List<Map<String, Object>> getMonthServices(String json)throws Exception{
		List<Map<String, Object>> monthServices = new ArrayList<Map<String, Object>>();
		JSONArray ja = new JSONArray(json);
		for(int i = 0;i < ja.length() ; i ++){
			// Each array element is turned back into JSON text, so JsonUtils.getDataMap can build
			// one map per service.
			Map<String, Object> map  = JsonUtils.getDataMap(""+ja.get(i));
			monthServices.add(map);
		}
		return monthServices;
	}
	
	private void paserProductData(String result){
		try {
			// The progress dialog opened in loadProductData is closed before parsing, so it also
			// closes when the body is malformed.
			pdDismiss();
			JSONArray ja = new JSONArray(result);
			// Only the first element of the returned array is read as the product.
			JSONObject jb = (JSONObject) ja.get(0);
			// The server's price is shown with two decimals, so "99.9" is shown as "99.90" and "199" as
			// "199.00". The same string is later passed on as order_money.
			productMoney = String.format(Locale.US, "%.2f", Double.parseDouble(jb.getString("Price")));
			total_price.setText("￥"+productMoney);
			// If OldPrice fails to parse after Price succeeded, productMoney and the total are
			// already set and only the old-price label is skipped.
			month_old_price.setText("包月洗原价￥"+String.format(Locale.US, "%.2f", Double.parseDouble(jb.getString("OldPrice"))));
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 加载包月服务的商品数据
	 */
	private void loadProductData() {
		pdShowing();
		try {
			String Url = UserData.getIp(this)
					+ HttpUrlUnit.getInstance(this).ProductInfo_url + "/"+2; //2为包月洗服务的ID 
			// The reply comes back to handler as GET_PRODUCT_SUC, or as SUMBIT_ERR on failure.
			AsyncTaskUnit.getStringFormService(handler, Url, GET_PRODUCT_SUC,SUMBIT_ERR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void parseBasketCount(String json){
		try {
			JSONObject jsonObject = new JSONObject(json);
			if("true".equals(jsonObject.getString("IsSuccess"))){
				// BasketCount is nested inside ReturnObject as a string and is parsed to an int.
				basketCount = Integer.parseInt(((JSONObject)jsonObject.get("ReturnObject")).getString("BasketCount"));
				if(isToBuyMonthService){//直接购买包月套餐
					sumbitMonthService();
				}else{
					isToBuyMonthService = false;//直接提交订单
					Map<String, Object> map = new HashMap<String, Object>();
					// Needs at least one entry in monthServices; if parseOrderData did not fill
					// it, the exception is caught below and no screen opens.
					map.put("m_order_id",monthServices.get(0).get("MOrderID"));//获取包月id订单
					// For example, with BasketCount "2" the order confirmation screen opens; with
					// "0" the basket confirmation screen opens.
					if(basketCount > 0){
						IntentUtil.start_activity(this,
								ConfirmingOrderctivity.class,map);
					}else{
						IntentUtil.start_activity(this, ConfirmingBasketActivity.class,map); //预约下一次服务
					}
					
				}
			}else{
				showToast("数据获取失败，请退出后重新试试");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//返回
	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	
	/**
	 * 单次洗
	 */
	@OnClick(R.id.month_3)
	private void pieceWashing(View v){
		IntentUtil.start_activity(this, PieceActivity.class);
		finish();
	}
	//包月洗价钱
	@OnClick(R.id.month_valence)
	private void valence(View v){
		IntentUtil.start_activity(this, ServiceValanceActivity.class);
		
	}
	//包月洗规则
	@OnClick(R.id.month_rule)
	private void rule(View v){
		IntentUtil.start_activity(this, ServiceRuleActivity.class);
	}
	//购买包月洗
	@OnClick(R.id.month_sumbit_order)
	private void sumbitOrder(View v){
		isToBuyMonthService = true;
		// No progress dialog is shown for this request, although BASKET_SUC and BASKET_ERR both
		// call pdDismiss.
		getBasketCount();
	}
	@OnClick(R.id.month_go_to_user)
	private void goToUser(View v){
		isToBuyMonthService = false;//预约下一次服务，不需要付款
		getBasketCount();
	}
	//直接使用领取过的包月
	@OnClick(R.id.month_be_gived_layout)
	private void useGiveedService(View v){
		isToBuyMonthService = false;
		getBasketCount();
	}
	/**
	 * 获取购物篮子里的商品数量
	 */
	private void getBasketCount(){
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).basket_COUNT + userCode;
		// The user code is appended directly to basket_COUNT with no separator.
		AsyncTaskUnit.getStringFormService(handler, url,BASKET_SUC, BASKET_ERR);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_SUC:
				pdDismiss();
				break;
			case BASKET_SUC:
				pdDismiss();
				parseBasketCount("" + msg.obj);//解析购物车商品数数量
				break;
			case MONTH_SERVICE_SUC://刷新
				if(isRefresh){
					// The label gets the time of the previous refresh, and refreshDate is then
					// moved to now for the next one. So a refresh at 10:05 after loading at 10:00
					// shows "10:00".
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				break;
			case GET_PRODUCT_SUC:
				paserProductData(""+msg.obj);//解析商品数据
				break;
			case BASKET_ERR:
				showToast(R.string.load_err);
				pdDismiss();
				break;
			case SUMBIT_ERR:
				// Product-load and refresh failures both arrive here, so the refresh animation is
				// also stopped when isRefresh is set.
				pdDismiss();
				if(isRefresh){
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				MyToast.showToast(BookMonthBNoOrderWashing.this, R.string.load_err);
				break;
			}
		}

	};
	/**
	 * 跳转到提交包月洗服务订单
	 */
	private void sumbitMonthService(){
		// The order screen reads the price as a number, so without a loaded price it does not open.
		if(productMoney == null){
			showToast(R.string.load_err);
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		// SumbitMonthActivity receives the basket count and the two-decimal price string, and this
		// screen is closed.
		map.put("basket_count", basketCount);//购物车中的商品数量
		map.put("order_money", productMoney);//包月洗价钱
		IntentUtil.start_activity(this, SumbitMonthActivity.class,map);
		finish();
	}
	@Override
	public void onRefresh(PullDownScrollView view) {
		isRefresh = true;
		getMonthServiceData();//刷新包月洗订单
	}
	private void getMonthServiceData(){
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).order_SERVICE+"/"+userCode;
		// Both the handler codes and getMonthServiceLister are handed over; the listener processes
		// the reply body.
		AsyncTaskUnit.getStringFormServiceDoLister(handler, url, MONTH_SERVICE_SUC, SUMBIT_ERR, getMonthServiceLister);
	}
	private AsyncTaskListener getMonthServiceLister = new AsyncTaskListener() {
		@Override
		public void disposeToString(String result) {//获取包月洗数据请求
			pdDismiss();
			try {
				JSONObject jsonObject = new JSONObject(result);
				if ("true".equals(jsonObject.getString("IsSuccess"))) {
					JSONObject jb = (JSONObject) jsonObject.get("ReturnObject");
					// OrderCount "-1" keeps the user on this screen and re-renders it from the new
					// data; any other value hands the data to BookMonthActivity and closes this
					// screen.
					if("-1".equals(jb.getString("OrderCount"))){
							orderData = jb.toString();
							parseOrderData(orderData);
					}else{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("order_data", jb);
						IntentUtil.start_activity(BookMonthBNoOrderWashing.this, BookMonthActivity.class,map);//可以跳转到包月洗界面了
						BookMonthBNoOrderWashing.this.finish();
					}
					
				}else{
					// A reply that is not successful is treated like having no order data, so the
					// gift row is hidden.
					orderData = "NULL";
					parseOrderData(orderData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			
		}
	};
}
