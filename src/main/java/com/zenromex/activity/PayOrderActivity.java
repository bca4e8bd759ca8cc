/*
 * Shows the checkout screen for one order and sends the chosen payment to the server. onCreate
 * requests the list of payment methods, and its reply starts a chain through the Handler: read the
 * order from the Intent extras or from the server, load the default coupon, build one radio row
 * per allowed method, then work out the amount still owed. Each network call posts its result to
 * the Handler by message code, so parsing and view updates run through handleMessage. The public
 * static flags and selectCoupons can be changed from outside this class, and onResume reads and
 * clears the flags to refresh the coupon, payment result or WeChat result.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.alipay.pay.AlipayPay;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.weixin.pay.WinXinPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待支付订单页面
 */
public class PayOrderActivity extends BaseActivity implements PullDownScrollView.RefreshListener{
	/**
	 * The views below are bound by ViewUtils.inject(this) in onCreate, so none of them may be used
	 * before setContentView and inject have run.
	 */
	@ViewInject(R.id.sumbit_pay_btn)
	private Button pay_btn;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.add_pay_way)
	private LinearLayout pay_ways;
	@ViewInject(R.id.is_user_coupon)
	private CheckBox check_coupon;
	@ViewInject(R.id.is_user_coupon_layout)
	private LinearLayout is_user_counpon;
	@ViewInject(R.id.coupon__surplus_money)
	private TextView counpon_surplus;
	@ViewInject(R.id.pay_money)
	private TextView order_money;
	@ViewInject(R.id.is_user_balance)
	private CheckBox check_balance;
	@ViewInject(R.id.user_pay_balance)
	private LinearLayout balance_layout;
	@ViewInject(R.id.select_coupon)
	private RelativeLayout select_coupon;
	@ViewInject(R.id.pay__surplus_money)
	private TextView balance_surplus;
	@ViewInject(R.id.pay_last_money)
	private TextView last_money;
	@ViewInject(R.id.pay_balance_money)
	private TextView balance_money;
	@ViewInject(R.id.pay_coupon_money)
	private TextView coupon_money;
	@ViewInject(R.id.pay_coupon_text)
	private TextView coupon_text;
	@ViewInject(R.id.pay_balance_text)
	private TextView balance_text;
	@ViewInject(R.id.refresh_root)
	private PullDownScrollView mPullDownScrollView;
	private String userCode;
	private String orderId;
	/**
	 * Starts as the order total from the Intent or server; parserResult overwrites it with the
	 * remaining amount, and calculatePayMoney always starts from this string.
	 */
	private String orderMoney;
	private String orderType;
	/**
	 * Holds AppendOrderID when payType is "2", or PayOrderID from a confirmed payment; it is
	 * passed to the WeChat and Alipay helpers.
	 */
	private String appendId;
	/**
	 * Null means the server reported no usable coupon, and an empty map means none was loaded;
	 * checkIsUserCoupon treats both as no coupon. Otherwise it is one coupon map with keys such as
	 * CouponCode, CouponMoney, IsCanUseBalance and BindPayMethodIds.
	 */
	public static Map<String, Object> selectCoupons = null;
	/**
	 * Read and cleared by isChangeCoupon in onResume; when true, the payment rows are rebuilt for
	 * the current selectCoupons.
	 */
	public static boolean isRefreshCoupons = false;
	public static boolean isRefreshPayResult = false;
	public static boolean isRefreshWeiXin = false;
	/**
	 * 余额
	 */
	private Double balanceMoney;
	
	/**
	 * 优惠券后的实际支付金额
	 */
	private Double actuallyMoney;
	
	/**
	 * Message codes for the Handler. Each request gets its own success code, while ERR is shared
	 * by getPaymentInfo, goToPay and getPayResultData.
	 */
	private final int PAY_METHOD_SUC = 5;
	private final int PAY_METHOD_EER = 95;
	
	private final int COUPON_SUC = 0;
	private final int PAYMENT_SUC = 1;
	private final int PAY_RESULT_SUC = 2;
	private final int GET_PAY_SUC = 3;
	private final int COUPON_ERR = 98; 
	private final int ERR = 99;
	/**
	 * Replaced by the Intent's PayType extra in getOrderInfoFromLastActivity, so this default is
	 * only used before that runs.
	 */
	private String payType = "1";
	/**
	 * Multiplier from the selected method's Discount value; 1.0 leaves the amount unchanged.
	 */
	private double payDiscount = 1.0;
	private List<RadioButton> payRadioBtns;
	private List<Map<String, Object>> allPaymodeLsits;
	private String selectedPayId;
	/**
	 * Set only in onRefresh and not reset by this class, so after the first pull-down
	 * getPaymentInfo no longer shows the progress dialog.
	 */
	private boolean isRefresh = false;
	private String refreshDate;
	/**
	 * Gate for rebuilding the payment rows: initWayItem clears it, and onRefresh or a coupon
	 * change sets it again.
	 */
	private boolean isRefreshPayList = true;
	/**
	 * Used only when no coupon is held; otherwise the coupon's IsCanUseBalance and the coupon
	 * checkbox decide.
	 */
	private boolean isUserBalance = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_order_state);
		ViewUtils.inject(this);
		// The static flags outlive this instance, so they are cleared here so that values left by
		// an earlier screen do not trigger a result check on the first onResume.
		isRefreshPayResult = false;
		isRefreshWeiXin = false;
		userCode = UserData.getUserCode(PayOrderActivity.this);
		
		//获取更新时间
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		
		setViewAttribute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order: rebuild rows for a changed coupon, then query the payment result, then handle a
		// WeChat return, which finishes this screen.
		isChangeCoupon();
		isRefreshPayResult();
		CheckPayReslut();
	}
	
	public void CheckPayReslut(){
		if(isRefreshWeiXin){
			// Opens the result screen with the current order fields and finishes; the flag is
			// cleared afterwards so a later onResume does not repeat it.
			goToPayReult(orderId, orderType, payType, orderMoney);
			isRefreshWeiXin = false;
		}
	}

	private void isRefreshPayResult() {
		if (isRefreshPayResult) {

			// The reply arrives as PAY_RESULT_SUC and is handled by parserResult.
			getPayResultData();
			isRefreshPayResult = false;

			
		}
	}

	private void setViewAttribute() {
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView
				.setPullDownElastic(new PullDownElasticImp(PayOrderActivity.this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate);
		// An empty map counts as no coupon until paserCouponData or parserPaymentInfo replaces it.
		selectCoupons =  new HashMap<String, Object>();
		isRefreshCoupons = false;
		isRefreshPayResult = false;
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("支付收银台");
		// The only request started at creation; everything else follows from its reply in
		// parsePaysData.
		loadPayMethodData();
	}

	

	/**
	 * With all extras present it shows the amount and loads coupons. If AvailableBalance is
	 * missing or not a number, parseDouble throws, and the catch keeps only the ids and asks the
	 * server for the amounts through getPaymentInfo. For example, a null extra throws
	 * NullPointerException and a value "abc" throws NumberFormatException, and both lead to the
	 * server path.
	 */
	private void getOrderInfoFromLastActivity() {
		try {
			orderId = getIntent().getStringExtra("OrderID");
			orderMoney = getIntent().getStringExtra("RealPrice");
			balanceMoney = Double.parseDouble(getIntent().getStringExtra("AvailableBalance"));
			orderType =  getIntent().getStringExtra("TypeID");
			payType =  getIntent().getStringExtra("PayType");
			order_money.setText("￥" + orderMoney);
			pdShowing();
			loadUserCouponData(orderId);
		} catch (Exception e) {
			orderId = getIntent().getStringExtra("OrderID");
			orderType =  getIntent().getStringExtra("TypeID");
			payType =  getIntent().getStringExtra("PayType");
			getPaymentInfo();
		}
		
	}
	
	/**
	 * Handles the GET_PAY_SUC reply. When CanUseCouponCard parses above 0, for example "2", it
	 * loads the default coupon. For "0" it drops the coupon, sets the balance rule from
	 * IsCanUseBalance ("1" allows it) and builds the rows straight away. A missing key becomes the
	 * string "null", which fails to parse and ends in the catch.
	 */
	private void parserPaymentInfo(String json){
		try {

			Map<String, Object> map = JsonUtils.jsonToNextMap(json);
			if (map != null && map.size() > 0) {
				balanceMoney = Double.parseDouble(""+map.get("AvailableBalance"));
				orderMoney = ""+map.get("PayMoney");
				order_money.setText("￥" + orderMoney);
				
				if("2".equals(payType)){
					appendId = "" + map.get("AppendOrderID");
				}
				
				if(Integer.parseInt(""+map.get("CanUseCouponCard"))>0){ 
					pdShowing();
					loadUserCouponData(orderId);
				}else{
					selectCoupons = null;
					if (TextUtils.equals("1", ""+map.get("IsCanUseBalance"))) {
						isUserBalance = true;
					}else{
						isUserBalance = false;
					}
					getUserPayModeth();
				}
				
				
			}else{
				showToast("获取支付信息失败，重试");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	@OnClick(R.id.select_coupon)
	private void selectCoupon(View view){
		// Passes the order id and type to MyCouponsActivity with the flag select_coupons set to
		// YES.
		Map<String , Object> map = new  HashMap<String , Object>();
		map.put("OrderID", orderId);
		map.put("TypeID", orderType);
		map.put("select_coupons", "YES");
		// Balance is re-checked before leaving, so the recalculation after a coupon change counts
		// the balance again.
		check_balance.setChecked(true);
		IntentUtil.start_activity(this, MyCouponsActivity.class, map);
	}
	
	@OnClick(R.id.back_text)
	private void back(View view){
		finish();
	}
	
	@OnClick(R.id.sumbit_pay_btn)
	private void goToPayMoney(View view){
		goToPay();		
		
	}
	
	/**
	 * The reply arrives as PAYMENT_SUC and is handled by parserPaymentResult.
	 */
	private void goToPay(){
		pdShowing();
		String url = UserData.getIp(PayOrderActivity.this)+HttpUrlUnit.getInstance(PayOrderActivity.this).Confirm_PAYMENT;
		try {
			HttpUtils.doPostByThread(url, PAYMENT_SUC, ERR, handler, changeOrderInfo());
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Every value is AES-encrypted and the set is nested under m_PayOrderConfirmPram. CouponCode
	 * is "-1" when the coupon box is unchecked, SelectBalance is "1" or "0", and PayMethodID is
	 * the row chosen in selectedPayMode.
	 */
	private JSONObject changeOrderInfo()throws JSONException, Exception{
		JSONObject result = new JSONObject();
		JSONObject jb = new JSONObject();
		jb.put("TypeID", AES.Encrypt(orderType));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("UserCode", AES .Encrypt( userCode));
		jb.put("CouponCode", AES.Encrypt(selectedCoupon()));
		jb.put("SelectBalance", AES.Encrypt(isUseredBalancePay()));
		jb.put("PayType", AES.Encrypt(payType));
		jb.put("PayMethodID", AES.Encrypt(selectedPayId));
		result.put("m_PayOrderConfirmPram", jb);
		
		
		return result;
	}
	
	/**
	 * On IsSuccess "true", a PayMoneyRemain above 0 together with IsNeedPay equal to YES (any
	 * case) sends the user to the external payment with PayOrderID as appendId. Any other success
	 * reply, for example a remainder of 0 after coupon and balance, opens the result screen and
	 * finishes. A failure shows ReturnString.
	 */
	private void parserPaymentResult(String result){
		try {
			JSONObject jb = new JSONObject(result);
			if ("true".equals(jb.getString("IsSuccess"))) {
				Map<String, Object> map = JsonUtils.getDataMap(jb.getString("ReturnObject"));
				double payMoney = Double.parseDouble(""+map.get("PayMoneyRemain"));

				if(payMoney > 0 && "YES".equalsIgnoreCase(""+ map.get("IsNeedPay"))){
					appendId = "" + map.get("PayOrderID");
					checkSelectPayMthod(""+ map.get("BankListURL"), payMoney +"");

				}else{
					Map<String , Object> args = new HashMap<String , Object>();
					args.put("OrderID", orderId);
					args.put("TypeID", orderType);
					args.put("PayType", payType);
					args.put("OrderMoey", orderMoney);
					IntentUtil.start_activity(PayOrderActivity.this,
							PayOrderResultActivity.class, args);
					finish();
				}
				
			}else{
				showToast(jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method id "6" hands off to WinXinPay and "7" to AlipayPay; any other id opens
	 * PaymentWebViewActivity on the URL built by makeUpPayUrl.
	 */
	private void checkSelectPayMthod(String url, String money) {
		if (TextUtils.equals("6", selectedPayId)) {
            new WinXinPay(PayOrderActivity.this,url, money, appendId);
		}else if(TextUtils.equals("7", selectedPayId)){
			new AlipayPay(PayOrderActivity.this, url, orderId, appendId, money, orderType, payType);
		}else{
			IntentUtil.start_activity(PayOrderActivity.this,
					PaymentWebViewActivity.class, "pay_url", makeUpPayUrl(
							url, orderType,
							orderId, userCode, selectedPayId, payType));
		}
	}
	
	private String getOrderId(){
		String ids;
		if("2".equals(payType)){
			ids = appendId;
		}else{
			ids = orderId;
		}
		
		return ids;
	}
	
	/**
	 * The parameter names hide the fields, so inside this method orderId, userCode and payType are
	 * the "key=value&" pieces. Values are joined without URL encoding, for example base, 1, 88, u,
	 * 3, 1 gives "base?TypeID=1&OrderID=88&UserCode=u&PayMethodID=3&PayType=1".
	 */
	private String makeUpPayUrl(String url, String TypeID,String OrderID, String UserCode,String PayMethodID, String PayType){
		String result = url + "?";
		String typeId = "TypeID="+TypeID+"&";
		String orderId = "OrderID="+OrderID+"&";
		String userCode = "UserCode="+UserCode+"&";
		String payMethodId = "PayMethodID="+PayMethodID+"&";
		String payType = "PayType="+PayType;
		return result+typeId+orderId+userCode+payMethodId+payType; 
	}
	
	/**
	 * The first coupon in the reply becomes the default. An empty or unreadable list leaves
	 * selectCoupons as it was, and the rows are built either way.
	 */
	private void paserCouponData(String json) {
		try {
			if (JsonUtils.jsonToListMap(json) != null
					&& JsonUtils.jsonToListMap(json).size() > 0) {
				selectCoupons = JsonUtils.jsonToListMap(json).get(0);
			}

			getUserPayModeth();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Steps run in this order: coupon, then balance on what is left, then the method discount on
	 * the rest. Example: order 100, coupon 30, balance 50, discount 0.95 gives 100 - 30 = 70,
	 * balance pays min(70, 50) = 50 leaving 20, and 20 * 0.95 shows 19.00. A total of 0 or less
	 * closes the screen.
	 */
	private void calculatePayMoney(){
		
		actuallyMoney = Double.parseDouble(orderMoney);
		if(actuallyMoney > 0){
			calculateCouponMoney();
			calculateBalanceMoney();
			calcuatePayDiscont();
		}else{
			showToast("该订单已支付或暂不需要支付其他金额");
			finish();
			 
		}
		
		
	}
	
	/**
	 * Listeners are attached again on each call and replace the earlier ones. The coupon amount is
	 * taken off only while the box is checked, for example 100 with a coupon of 30 shows "still to
	 * pay 70.00".
	 */
	private void calculateCouponMoney(){
		if (checkIsUserCoupon()) {
			check_coupon.setClickable(true);
			is_user_counpon.setClickable(true);
			coupon_text.setText("使用优惠券");
			coupon_money.setVisibility(View.VISIBLE);
			counpon_surplus.setVisibility(View.VISIBLE);
			if (check_coupon.isChecked()) {
				actuallyMoney = calculateSpreadMoney(orderMoney, ""+selectCoupons.get("CouponMoney"));
				coupon_money.setText("￥" + selectCoupons.get("CouponMoney"));
			}else{
				coupon_money.setText("￥ 0.00");
			}
			counpon_surplus.setText("还需支付￥"+String.format("%.2f", actuallyMoney));
			
			// Unchecking the coupon forces the balance box on, then recalculates.
			check_coupon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!isChecked) {
						check_balance.setChecked(true);
					}
					calculatePayMoney();
				}
			});
			// setChecked here also fires the change listener above, which already recalculates, so
			// calculatePayMoney runs twice for one tap.
			is_user_counpon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (check_coupon.isChecked()) {
						check_coupon.setChecked(false);
						check_balance.setChecked(true);
					}else{
						check_coupon.setChecked(true);
					}
					calculatePayMoney();
				
				}
			});
		}else{
			is_user_counpon.setClickable(false);
			// The listener is removed before setChecked(false); otherwise unchecking would call
			// calculatePayMoney again from inside it.
			check_coupon.setOnCheckedChangeListener(null);
			check_coupon.setChecked(false);
			coupon_text.setText("无优惠券可用");
			check_coupon.setClickable(false);
			coupon_money.setVisibility(View.GONE);
			counpon_surplus.setVisibility(View.GONE);
			
		}
		
		
	}
	
	/**
	 * With a coupon, balance is offered when the coupon's IsCanUseBalance is "1" or the coupon box
	 * is unchecked, and hidden only for a checked coupon that forbids it. Without a coupon,
	 * isUserBalance decides.
	 */
	private void calculateBalanceMoney(){
		
		if (checkIsUserCoupon()) {
			if ("1".equals(""+selectCoupons.get("IsCanUseBalance"))) {
				calcuateUserBalance();
			}else if(!check_coupon.isChecked()){
				calcuateUserBalance();
			}else{
				calcuateNoBalance();
			}
			
		}else{
			if (isUserBalance) {
				calcuateUserBalance();
			}else{
				calcuateNoBalance();
			}
			
		}
		
	}
	
	/**
	 * The amount shown is min(remaining, balance), and the remainder is floored at 0. For example,
	 * 70 remaining with 50 balance shows 50 and leaves 20, while 30 remaining with 50 balance
	 * shows 30 and leaves 0.
	 */
	private void calcuateUserBalance(){
		
			balance_layout.setClickable(true);
			check_balance.setClickable(true);
			balance_text.setText("使用余额支付");
			balance_money.setVisibility(View.VISIBLE);
			balance_surplus.setVisibility(View.VISIBLE);
			if (check_balance.isChecked()) {
				balance_money.setText("￥"+String.format("%.2f", checkPayMoney(actuallyMoney, balanceMoney)));
				actuallyMoney = calculateSpreadMoney(actuallyMoney, balanceMoney);
				
			}else{
				balance_money.setText("￥ 0.00");
			}
			
			balance_surplus.setText("还需支付￥"+String.format("%.2f", actuallyMoney));
			
			check_balance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					calculatePayMoney();
					
				}
			});
			balance_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (check_balance.isChecked()) {
						check_balance.setChecked(false);
					}else{
						check_balance.setChecked(true);
					}
					calculatePayMoney();
				
				}
			});	
			
		
		
	}
	
	/**
	 * Removing the listener before unchecking keeps this call, which runs inside
	 * calculatePayMoney, from starting another recalculation; with the box unchecked
	 * isUseredBalancePay sends "0".
	 */
	private void calcuateNoBalance(){
		balance_layout.setClickable(false);
		check_balance.setClickable(false);
		check_balance.setOnCheckedChangeListener(null);
		check_balance.setChecked(false);
		balance_text.setText("无可用余额");
		balance_money.setVisibility(View.GONE);
		balance_surplus.setVisibility(View.GONE);
		
	}
	
	/**
	 * Runs last, so the discount applies only to what coupon and balance did not cover.
	 */
	private void calcuatePayDiscont(){
		actuallyMoney = actuallyMoney*payDiscount;
		last_money.setText("￥"+String.format("%.2f", actuallyMoney));
	}
	
	
	
	/**
	 * Returns the smaller of the two values, which is the part of the balance that is actually
	 * used.
	 */
	private Double checkPayMoney(Double realMoney, Double payMoney) {
		if (realMoney > payMoney) {
			realMoney = payMoney;
		}
		return realMoney;
	}
	

	private boolean checkIsUserCoupon(){
		boolean hasCoupon = false;
		if (selectCoupons != null && selectCoupons.size() > 0) {
			hasCoupon = true;
		}
		return hasCoupon;
	}
	
	/**
	 * "-1" stands for no coupon in the confirm request; a checked box reads CouponCode from
	 * selectCoupons.
	 */
	private String selectedCoupon(){
		String code = "-1";
		if (check_coupon.isChecked()) {
			code = ""+selectCoupons.get("CouponCode");
		}
		return code;
	}
	
	private String isUseredBalancePay(){
		String balance;
		if (check_balance.isChecked()) {
			balance = "1";
		}else{
			balance = "0";
		}
		return balance;
	}
	
	/**
	 * Amounts come in as strings from the coupon map; a value of "null" throws
	 * NumberFormatException. Negative results are clamped to 0.0, for example 20 - 30 gives 0.0.
	 */
	private Double calculateSpreadMoney(String toatalMoney, String minMoney){
		Double result = Double.parseDouble(toatalMoney)-Double.parseDouble(minMoney);
		if(result<0){
			result = 0.0;
		}
		return result;
	}
	
	private Double calculateSpreadMoney(Double toatalMoney, Double minMoney){
		Double result = toatalMoney-minMoney;
		if(result<0){
			result = 0.0;
		}
		return result;
	}
	
	/**
	 * A new coupon can bind different payment methods, so the rows are forced to rebuild before
	 * recalculating.
	 */
	private void isChangeCoupon(){
		if (isRefreshCoupons) {
			isRefreshPayList = true;
			getUserPayModeth();
			isRefreshCoupons = false;
		}
	}
	
	/**
	 * The orderId parameter hides the field; the reply arrives as COUPON_SUC or COUPON_ERR.
	 */
	private void loadUserCouponData(String orderId){
		try {
			JSONObject jb = new JSONObject();
			jb.put("UserCode", AES.Encrypt(userCode));
			jb.put("TypeID", AES.Encrypt(orderType));
			jb.put("OrderID", AES.Encrypt(orderId));
			jb.put("GetType", AES.Encrypt("DEFAULT"));
			String url = UserData.getIp(PayOrderActivity.this)+HttpUrlUnit.getInstance(PayOrderActivity.this).get_Available_COUPONS;
			HttpUtils.doPostByThread(url, COUPON_SUC, COUPON_ERR, handler, jb);
			
		} catch (Exception e) {
		}
	}
	
	private void loadPayMethodData(){
		
		try {
			// Uses AsyncTaskUnit instead of the HttpUtils POST helper used by the other requests;
			// the reply is PAY_METHOD_SUC or PAY_METHOD_EER.
			String url = UserData.getIp(PayOrderActivity.this)+HttpUrlUnit.getInstance(PayOrderActivity.this).pay_METHOD + "2";
			AsyncTaskUnit.getStringFormService(handler, url, PAY_METHOD_SUC, PAY_METHOD_EER);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Order data is loaded only when the method list is non-empty, which initWayItem needs because
	 * it preselects lists.get(0).
	 */
	private void parsePaysData(String result){
		try {
			pdDismiss();
			allPaymodeLsits = JsonUtils.jsonToListMap(result);
			if(allPaymodeLsits != null && allPaymodeLsits.size()>0){
				getOrderInfoFromLastActivity();
			}else{
				

				MyToast.showToast(PayOrderActivity.this, "获取支付数据失败，请您重试");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless isRefreshPayList is set. BindPayMethodIds is split on commas without
	 * trimming, so "6,7" gives {"6","7"}, while " 7" would not match the trimmed PayMethodID.
	 */
	private void getUserPayModeth(){
		if(isRefreshPayList){
			if (selectCoupons != null && selectCoupons.get("BindPayMethodIds")!=null
					&&(""+selectCoupons.get("BindPayMethodIds")).length()>0) {
				String  [] bankIds = (""+selectCoupons.get("BindPayMethodIds")).split(",");
				 showPaymentMode(bankIds);
			}else{
				showPaymentMode(null);
				
			}
		}
	}
	
	/**
	 * A checked coupon with bound ids limits the methods to those ids. The result keeps the order
	 * of allPaymodeLsits, and an id listed twice adds that method twice. An unchecked coupon, no
	 * ids, or ids of which none is in the list, shows every method.
	 */
	private void showPaymentMode(String  [] backIds){
		pay_ways.removeAllViews();
		payRadioBtns = new ArrayList<RadioButton>();
		List<Map<String, Object>> useredPaymodes = new ArrayList<Map<String,Object>>();
		if(check_coupon.isChecked() && backIds!=null && backIds.length>0){
			for(int i=0;i<allPaymodeLsits.size();i++){
				for(int j=0;j<backIds.length;j++){
					if(backIds[j].equals(allPaymodeLsits.get(i).get("PayMethodID").toString().trim())){
						useredPaymodes.add(allPaymodeLsits.get(i));
					}
				}
			}
		}else{
			useredPaymodes.addAll(allPaymodeLsits);
		}
		
		if (useredPaymodes.isEmpty()) {
			useredPaymodes.addAll(allPaymodeLsits);
		}
		
		initWayItem(useredPaymodes);
	}
	
	
	/**
	 * Needs at least one entry, since the first method is always preselected; an empty list makes
	 * lists.get(0) throw. Clearing isRefreshPayList here stops later recalculations from
	 * rebuilding the rows until a coupon change or a refresh sets it again.
	 */
	private void initWayItem(List<Map<String, Object>> lists){
		
		// Each row keeps its index, id and discount in its click listener, so selectedPayMode can
		// match it against payRadioBtns.
		for(int i=0;i<lists.size();i++){
			View view = LayoutInflater.from(PayOrderActivity.this).inflate(
					R.layout.pay_item, null);
			TextView pay_back = (TextView)view.findViewById(R.id.pay_bank_type);
			pay_back.setText(""+lists.get(i).get("PayMethodName"));
			ImageView pay_action = (ImageView)view.findViewById(R.id.pay_bank_action);
			pay_action.setBackgroundResource(setbankIcon(""+lists.get(i).get("PayMethodID")));
			TextView back_hint = (TextView)view.findViewById(R.id.pay_bank_hint);
			back_hint.setText(""+lists.get(i).get("Des"));
			RadioButton selected = (RadioButton)view.findViewById(R.id.pay_checked);
			final String id = ""+lists.get(i).get("PayMethodID");
			final Double discount = Double.parseDouble(""+lists.get(i).get("Discount"));
			setRadioButtonOnClickLister(selected,i,id,discount);

			payRadioBtns.add(selected);
			
			pay_ways.addView(view);
		}
		isRefreshPayList = false;
		selectedPayMode(0, ""+lists.get(0).get("PayMethodID"), Double.parseDouble(""+lists.get(0).get("Discount")));
	}
	
	
	/**
	 * The radio buttons sit in separate inflated rows, not in one RadioGroup, so this loop checks
	 * the chosen one and unchecks the rest by hand. Only the chosen position updates selectedPayId
	 * and payDiscount and triggers a recalculation.
	 */
	private void selectedPayMode(int pos, String id, double discount){
		for(int i=0;i<payRadioBtns.size();i++){
			if(pos == i){
				selectedPayId = id;
				payDiscount = discount;
				Log.i("---------", "payDiscount---------"+payDiscount);
				payRadioBtns.get(i).setChecked(true);
				calculatePayMoney();
			}else{
				payRadioBtns.get(i).setChecked(false);
			}
		}
		
	}
	
	private void setRadioButtonOnClickLister(RadioButton btn,final int pos , final String id, final Double discount ) {
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPayMode(pos, id, discount);
				
			}
		});
	}
	
	/**
	 * Ids "1" and "5" share one icon; "4" and any unlisted id get the card icon.
	 */
	private int setbankIcon(String bankId){
		int bankbg = 0;
		if("1".equals(bankId) || "5".equals(bankId)){
			bankbg = R.drawable.bank_cmbc;
		}else if("6".equals(bankId)){
			bankbg = R.drawable.logo_weixinpay;
		}
		else if("4".equals(bankId)){
			bankbg = R.drawable.bank_card;
		}else if("7".equals(bankId)){
			bankbg = R.drawable.logo_alipay_app;
		}else{
			bankbg = R.drawable.bank_card;
		}
		
		return bankbg;
	}
	

	/**
	 * isRefresh suppresses the progress dialog in getPaymentInfo, since the pull-down shows its
	 * own indicator. The pay list is rebuilt, so the amounts are worked out again.
	 */
	@Override
	public void onRefresh(PullDownScrollView view) {
		// The dialog is closed because the pull-down shows its own indicator.
		pdDismiss();
		isRefresh = true;
		isRefreshPayList = true;
		getPaymentInfo();

	}
	
	/**
	 * Only a JSONException from building the body is caught; the reply arrives as GET_PAY_SUC or
	 * ERR.
	 */
	private void getPaymentInfo(){
		String url = UserData.getIp(PayOrderActivity.this) + HttpUrlUnit.getInstance(PayOrderActivity.this).get_ORDER_PAY_INFO;
		try {
			if (!isRefresh) {
				pdShowing(); 
			}
			HttpUtils.doPostByThread(url, GET_PAY_SUC, ERR, handler, getJSONtoOrderInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All four values are AES-encrypted; payType is the value read from the Intent.
	 */
	private JSONObject getJSONtoOrderInfo()throws JSONException{
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("TypeID", AES.Encrypt(orderType));
		jb.put("PayType", AES.Encrypt(payType));
		return jb;
	}
	
	/**
	 * Runs from onResume after isRefreshPayResult is set; the reply goes to parserResult.
	 */
	private void getPayResultData(){
		pdShowing();
		String url = UserData.getIp(PayOrderActivity.this)+ HttpUrlUnit.getInstance(PayOrderActivity.this).pay_RESULT;
		try {
			HttpUtils.doPostByThread(url, PAY_RESULT_SUC, ERR, handler, changeToJson(orderId, orderType, payType));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private JSONObject changeToJson(String orderId,String TypeId, String payType)throws JSONException{
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("TypeID", AES.Encrypt(TypeId));
		jb.put("PayType", AES.Encrypt(payType));
		return jb;
	}
	
	/**
	 * orderMoney becomes the remaining amount. A remainder of 0 or less opens the result screen.
	 * Otherwise it compares against the amount before: 100 before and 100 after asks to pay again,
	 * and 100 before with 40 after reports a partial payment. In both dialogs the left button
	 * finishes this screen, while the right one only closes the dialog.
	 */
	private void parserResult(String json){
		try {
			Map<String, Object> map = JsonUtils.jsonToNextMap(json);
			if (map!=null && map.size()>0) {
				double remaindMoney = Double.parseDouble(""+map.get("PayMoneyRemain"));
				String lastOrderMoney = orderMoney;
				orderMoney = ""+remaindMoney;
				
				if(remaindMoney <= 0){
					goToPayReult(orderId, orderType, payType, orderMoney);
				}else{
					String msg;
					String rightName;
					String leftName;
					// nothing paid yet when the remaining amount equals the amount before paying
					boolean nothingPaid = true;
					// If the earlier amount does not parse, nothingPaid stays true and the
					// pay-again message is shown.
					try {
						nothingPaid = remaindMoney == Double.parseDouble(lastOrderMoney);
					} catch (Exception e) {
					}
					if(nothingPaid){
						msg = "订单支付可能遇到问题，是否需要重新支付";
						rightName = "取消";
						leftName = "重新支付";
					}else{
						msg = "已完成部分支付，是否继续支付";
						rightName = "取消";
						leftName = "继续支付";
					}
					showMyDialog("温馨提示", msg, rightName, leftName, true, new MyDialogOnClickLister() {
						
						@Override
						public void rightOnclick() {
							myDialog.dismiss();
						}
						
						@Override
						public void leftOnclick() {
							myDialog.dismiss();
							finish();
						}
					});
				}
				
			}else{
				showToast("获取支付结果失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void goToPayReult(String orderId, String orderType, String payType, String orderMoney){
		Map<String , Object> args = new HashMap<String , Object>();
		args.put("OrderID", orderId);
		args.put("TypeID", orderType);
		args.put("PayType", payType);
		args.put("OrderMoey", orderMoney);
		IntentUtil.start_activity(PayOrderActivity.this,
		PayOrderResultActivity.class, args);
		finish();
	}
	  

	/**
	 * Every request result arrives here by its message code, so parsing and view changes run
	 * inside handleMessage.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PAY_SUC:
				parserPaymentInfo(msg.obj + "");
				pdDismiss();
				// The label shows the time of the previous refresh; the current time is then saved
				// for the next one.
				mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				break;
			case ERR:
				showToast(R.string.load_err);
				pdDismiss();
				// Errors also end the pull-down so the indicator does not stay open.
				mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				break;
			case COUPON_ERR:
				MyToast.showToast(PayOrderActivity.this,"获取优惠券失败");
				pdDismiss();
				break;
			case COUPON_SUC:
				pdDismiss();
				paserCouponData(msg.obj + "");
				break;
			
			case PAYMENT_SUC:
				parserPaymentResult(msg.obj + "");
				pdDismiss();
				break;
			case PAY_METHOD_SUC:
				parsePaysData(msg.obj+"");
				break;
			// Only a toast is shown here, and no later step in the chain starts after this
			// failure.
			case PAY_METHOD_EER:
				MyToast.showToast(PayOrderActivity.this, "获取支付列表失败");
				break;
			case PAY_RESULT_SUC:
				parserResult(msg.obj+ "");
				pdDismiss();
				break;
			default:
				break;
			}
		}
	};

}
