/*
 * Shows the checkout screen for one order and sends the payment confirmation. On start it loads
 * the local list of payment modes from an asset file, then posts the order's encrypted identifiers
 * to fetch the amount due, the available balance and any bound payment-mode ids. The shared
 * handler routes each reply by its message code: payment info fills the amounts, the balance
 * toggle and the radio list of modes, while a confirmation reply opens either a bank web page or
 * the result screen. Pull-to-refresh repeats the info request, and the handler then closes the
 * refresh header.
 */
package com.zenromex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.parser.PullParser;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmingPayActivity extends BaseActivity implements
		PullDownScrollView.RefreshListener {

	@ViewInject(R.id.title_text)
	private TextView title;

	@ViewInject(R.id.back_text)
	private TextView back_text;

	@ViewInject(R.id.right_text)
	private TextView right_text;

	@ViewInject(R.id.comfiring_pay_money)
	private TextView pay_money;

	@ViewInject(R.id.comfiring_blance_money)
	private TextView balance_money;

	@ViewInject(R.id.comfiring_user_balance_text)
	private TextView balance_pay_text;

	@ViewInject(R.id.comfiring_pay_balance_money)
	private TextView balance_pay_money;

	@ViewInject(R.id.comfiring_pay__surplus_money)
	private TextView last_money;

	@ViewInject(R.id.sumbit_order_btn)
	private Button sumbit_pay;

	@ViewInject(R.id.add_pay_way)
	private LinearLayout pay_ways;

	@ViewInject(R.id.comfiring_is_user_balance)
	private CheckBox is_balance_pay;

	@ViewInject(R.id.refresh_root)
	private PullDownScrollView mPullDownScrollView;

	/**
	 * One radio per shown payment mode, in the same order as the rows, so a row's index is also
	 * its index here.
	 */
	private List<RadioButton> payRadioBtns;

	/**
	 * Amount still owed after any balance deduction; starts as the full order amount each time the
	 * balance section is recalculated.
	 */
	private double lastMoney;

	/** 请求失败 */
	private final int ERR = 99;

	/** 获取支付信息成功 */
	private final int GET_PAY_SUC = 2;

	/** 支付成功 */
	private final int PAYMENT_SUC = 3;

	/** 是否已经刷新了页面 */
	private boolean isRefresh = false;

	private String userCode;

	private String orderId;
	private String orderType;
	private String payType;

	/** 账户余额 */
	private double balanceMoney;

	private double orderMoney;

	/**
	 * Id of the checked payment mode, passed as PayMethodID in the bank URL.
	 */
	private String selectedPayId;

	/** 是否可以用余额支付 */
	private boolean isUserbalance = true;
	/**
	 * Ids split from BindPayMethodIds, or null when none are bound, in which case every mode is
	 * offered.
	 */
	private String[] bankIds = null;
	
	/**
	 * Time text of the last completed load, shown in the refresh header.
	 */
	private String refreshDate;

	/** 所有支付方式 */
	private List<Map<String, Object>> allPaymodeLsits;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view tree must exist before ViewUtils.inject binds the annotated fields below.
		setContentView(R.layout.confirming_pay_order);
		// userCode must be read before setViewAttribute starts the request, because the request
		// body encrypts it.
		userCode = UserData.getUserCode(this);
		PayOrderActivity.isRefreshPayResult = false;
		ViewUtils.inject(this);
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		setViewAttribute();
	}

	private void setViewAttribute() {
		title.setText("支付收银台");
		back_text.setBackgroundResource(R.drawable.btn_back);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "+refreshDate);
		// Parsed before the info request so the list is ready when the reply filters it.
		allPaymodeLsits = parsePaysData();
		orderId = getIntent().getStringExtra("OrderID");
		orderType = getIntent().getStringExtra("TypeID");
		payType = getIntent().getStringExtra("PayType");
		pdShowing();//显示加载进度条
		getPaymentInfo();
	}

	@OnClick({ R.id.back_text })
	private void back(View view) {
		finish();
	}

	@OnClick({ R.id.sumbit_order_btn })
	private void confirmingPay(View view) {
		goToPay();
	}

	/**
	 * 提交支付确认
	 */
	private void goToPay() {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).Confirm_PAYMENT;
		try {
			// The handler receives the reply as PAYMENT_SUC, or ERR on failure; any exception
			// while building the body is dropped and the progress dialog stays up.
			HttpUtils.doPostByThread(url, PAYMENT_SUC, ERR, handler,
					changeOrderInfo());
		} catch (Exception e) {
		}
	}

	/**
	 * The confirmation body nests the encrypted fields under m_PayOrderConfirmPram, unlike the
	 * flat info request. CouponCode is always sent as the fixed value shown, and SelectBalance
	 * follows the checkbox.
	 */
	private JSONObject changeOrderInfo() throws JSONException, Exception {
		JSONObject result = new JSONObject();
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("TypeID", AES.Encrypt(orderType));
		jb.put("PayType", AES.Encrypt(payType));
		jb.put("CouponCode", AES.Encrypt("-1"));
		// 是否使用余额
		jb.put("SelectBalance", AES.Encrypt(isUseredBalancePay()));
		result.put("m_PayOrderConfirmPram", jb);
		return result;
	}

	/**
	 * 解析返回的结果
	 * 
	 * @param result
	 */
	private void parserPaymentResult(String result) {
		try {
			JSONObject jb = new JSONObject(result);
			if ("true".equals(jb.getString("IsSuccess"))) {
				Map<String, Object> map = JsonUtils.getDataMap(jb
						.getString("ReturnObject"));
				// An online payment is opened only when money remains and the server says payment
				// is needed. Otherwise the balance covered the order, so the result screen opens
				// and this screen closes.
				if (Double.parseDouble(""+map.get("PayMoneyRemain"))>0 && "YES".equalsIgnoreCase(""+map.get("IsNeedPay"))) {
					Intent intent = new Intent();
					intent.putExtra("pay_url",makeUpPayUrl(""+map.get("BankListURL"), orderType, orderId, userCode, selectedPayId, payType));
					intent.setClass(this, PaymentWebViewActivity.class);
					startActivity(intent);
				}else {
					Map<String, Object> args = new HashMap<String, Object>();
					args.put("OrderID", orderId);
					args.put("TypeID", orderType);
					args.put("PayType", payType);
					args.put("OrderMoey", orderMoney);
					IntentUtil.start_activity(this,PayOrderResultActivity.class, args);
					finish();
				}
			}else {
				// On a failed confirmation the server's message is shown and the screen stays
				// open; parse errors are only printed.
				showToast(jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins the values as given, with no encoding: url "u", type "t", order "o", user "c", method
	 * "p" and pay type "y" give "u?TypeID=t&OrderID=o&UserCode=c&PayMethodID=p&PayType=y".
	 */
	private String makeUpPayUrl(String url,String TypeID,String OrderID,String UserCode,String PayMethodID,String PayType){
		String result = url+"?";
		String typeId = "TypeID="+TypeID+"&";
		String orderId = "OrderID="+OrderID+"&";
		String userCode = "UserCode="+UserCode+"&";
		String payMethodId = "PayMethodID="+PayMethodID+"&";
		String payType = "PayType="+PayType;
		return result+typeId+orderId+userCode+payMethodId+payType;
	}
	
	/** 是否用用户余额支付 */
	private String isUseredBalancePay() {
		return is_balance_pay.isChecked() ? "1" : "0";
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_PAY_SUC:
				parserPaymentInfo(msg.obj + "");
                // The header is closed with the time of the previous load, and only afterwards is
                // refreshDate moved to now for the next pull.
                if (isRefresh) {
                    mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
                }
                refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
                pdDismiss();
				break;
			case PAYMENT_SUC:
				parserPaymentResult(msg.obj + "");
				pdDismiss();
				break;
			case ERR:
				pdDismiss();
				// On failure refreshDate is left unchanged, so the header keeps the last
				// successful time.
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 解析获取到的支付信息
	 * 
	 * @param json
	 */
	private void parserPaymentInfo(String json) {
		try {
			Map<String, Object> map = JsonUtils.jsonToNextMap(json);
			if (map != null && map.size() > 0) {
				// Missing keys give the string "null", which makes parseDouble throw; the catch
				// below then skips the rest of the update.
				balanceMoney = Double.parseDouble("" + map.get("AvailableBalance"));
				orderMoney = Double.parseDouble("" + map.get("PayMoney"));
				isUserbalance = "1".equals(""+map.get("IsCanUseBalance"));
				pay_money.setText("￥"+String.format("%.2f", orderMoney));
				balance_money.setText("￥"+String.format("%.2f", balanceMoney));
				calcuateUserBalance();
				// Ids are split as-is, so spaces around the commas stay part of each id.
				if (map.get("BindPayMethodIds") != null 
						&& (""+map.get("BindPayMethodIds")).length()>0) {
					// 绑定的支付方式ID,用逗号分割
					bankIds = (""+map.get("BindPayMethodIds")).split(",");
				}else {
					bankIds = null;
				}
				showPaymentMOde(bankIds);
			} else {
				showToast("获取支付信息失败，请重试");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void calcuateUserBalance() {
		// Resetting to the full amount means an unchecked box leaves the whole order still to pay.
		lastMoney = orderMoney;
		if (isUserbalance) {
			is_balance_pay.setClickable(true);
			balance_pay_text.setText("使用余额支付");
			balance_pay_money.setVisibility(View.VISIBLE);
			last_money.setVisibility(View.VISIBLE);
			if (is_balance_pay.isChecked()) {
				balance_pay_money.setText("￥"+getBalancePayMoney(orderMoney,
						balanceMoney));
				// 计算出还需要支付的钱
				lastMoney = calculateSpreadMoney(orderMoney,
				balanceMoney);
			}else {
				balance_pay_money.setText("￥0.00");
			}
			last_money.setText("还需支付￥" + String.format("%.2f", lastMoney));
			// The listener calls this method again, so toggling the box recomputes both amounts
			// from the stored order amount and balance.
			is_balance_pay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					calcuateUserBalance();
				}
			});
		}else {
			// The box is unchecked before it is disabled so a balance that cannot be used is never
			// sent as SelectBalance "1".
			is_balance_pay.setChecked(false);
			is_balance_pay.setClickable(false);
			balance_pay_text.setText("无可用余额");
			balance_pay_money.setVisibility(View.GONE);
			last_money.setVisibility(View.GONE);
		}
	}

	/**
	 * 计算出还需要支付的钱
	 * 
	 * @param toatalMoney
	 *            总金额
	 * @param minMoney
	 *            使用余额抵扣的钱
	 * @return
	 */
	private Double calculateSpreadMoney(double toatalMoney, double minMoney) {
		// Floors at zero: total 100 and balance 30 give 70; total 30 and balance 100 give 0.
		double result = toatalMoney - minMoney;
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	/**
	 * 用户余额能支付的钱数
	 * 
	 * @param toatalMoney
	 *            总金额
	 * @param minMoney
	 *            可用余额
	 * @return
	 */
	private String getBalancePayMoney(double toatalMoney, double minMoney) {
		// Returns the smaller of the two: total 100 and balance 30 give "30.00"; total 30 and
		// balance 100 give "30.00".
		if ((toatalMoney - minMoney) <= 0) {
			return String.format("%.2f", toatalMoney);
		}
		return String.format("%.2f", minMoney);
	}

	/**
	 * 呈现绑定的支付方式
	 * 
	 * @param backIds
	 *            绑定的支付方式ID，为空时呈现所有支付方式
	 */
	private void showPaymentMOde(String[] backIds) {
		// Rows and radio references are rebuilt on every load, so a refresh does not duplicate
		// modes.
		pay_ways.removeAllViews();
		payRadioBtns = new ArrayList<RadioButton>();
		List<Map<String, Object>> useredPaymodes = new ArrayList<Map<String,Object>>();
		if (backIds !=null && backIds.length>0) {
			// Results follow the order of the asset list, not the order of the bound ids. An id is
			// matched against the trimmed asset id, and a repeated bound id adds its mode again.
			for (int i = 0; i < allPaymodeLsits.size(); i++) {
				for (int j = 0; j < backIds.length; j++) {
					if (backIds[j].equals(allPaymodeLsits.get(i).get("id").toString().trim())) {
						useredPaymodes.add(allPaymodeLsits.get(i));
					}
				}
			}
		} else {
			useredPaymodes.addAll(allPaymodeLsits);
		}
		initWayItem(useredPaymodes);
	}

	/**
	 * Each row reads the keys id, name and des from its mode map. After all rows are added the
	 * first mode is preselected.
	 */
	private void initWayItem(List<Map<String, Object>> lists) {
		for (int i = 0; i < lists.size(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.pay_item,
					null);
			TextView pay_back = (TextView) view
					.findViewById(R.id.pay_bank_type);
			pay_back.setText("" + lists.get(i).get("name"));
			ImageView pay_action = (ImageView) view
					.findViewById(R.id.pay_bank_action);
			pay_action.setBackgroundResource(setbankIcon(""+lists.get(i).get("id")));
			TextView back_hint = (TextView) view.findViewById(R.id.pay_bank_hint);
			back_hint.setText(""+lists.get(i).get("des"));
			RadioButton selected = (RadioButton) view
					.findViewById(R.id.pay_checked);
			setRadioButtonOnClickLister(selected, i, ""+lists.get(i).get("id"));
			payRadioBtns.add(selected);
			pay_ways.addView(view);
		}
		selectedPayMode(0, ""+lists.get(0).get("id"));
	}

	/**
	 * 选中了支付方式
	 * 
	 * @param pos
	 */
	private void selectedPayMode(int pos, String id) {
		// The radios sit in separate inflated rows rather than a group, so exclusivity is enforced
		// here by unchecking every other index.
		for (int i = 0; i < payRadioBtns.size(); i++) {
			if (pos == i) {
				selectedPayId = id;
				payRadioBtns.get(i).setChecked(true);
			} else {
				payRadioBtns.get(i).setChecked(false);
			}
		}
	}

	private void setRadioButtonOnClickLister(final RadioButton btn,
			final int pos, final String id) {
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedPayMode(pos, id);
			}
		});
	}

	/**
	 * Ids without their own icon fall back to the generic card drawable.
	 */
	private int setbankIcon(String bankId) {
		int icon = R.drawable.bank_card;
		if ("1".equals(bankId)) {
			icon = R.drawable.bank_cmbc;
		}
		if ("5".equals(bankId)) {
			icon = R.drawable.logo_alipay_app;
		}
		if ("2".equals(bankId)) {
			icon = R.drawable.logo_weixinpay;
		}
		if ("4".equals(bankId)) {
			icon = R.drawable.bank_card;
		}
		return icon;
	}

	/**
	 * 获取要支付的订单信息
	 */
	private void getPaymentInfo() {
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).get_ORDER_PAY_INFO;
		try {
			HttpUtils.doPostByThread(url, GET_PAY_SUC, ERR, handler,
					getJSONtoOrderInfo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The info request sends the four encrypted identifiers as a flat object.
	 */
	private JSONObject getJSONtoOrderInfo() throws JSONException {
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("OrderID", AES.Encrypt(orderId));
		jb.put("TypeID", AES.Encrypt(orderType));
		jb.put("PayType", AES.Encrypt(payType));
		return jb;
	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Marks that the handler must close the pull header when the reply or error arrives.
		isRefresh = true;
		getPaymentInfo();
	}

	/**
	 * Returns null if the asset cannot be opened or parsed.
	 */
	private List<Map<String, Object>> parsePaysData() {
		List<Map<String, Object>> list = null;
		try {
			InputStream is = getResources().getAssets().open("pay_ways.xml");
			list = PullParser.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
