/*
 * Lets a user top up an account online: it fetches the available payment methods and a promotional
 * image from the server, shows the methods as a single-choice list, and posts the entered amount
 * with the chosen method to create a recharge order. Every server reply comes back through one
 * Handler keyed by message codes, which closes the host's progress indicator and passes the reply
 * to a parser. The order reply starts WeChat, Alipay or a web payment page, depending on the
 * method. When the fragment resumes with the PayOrderActivity flag set, it queries the result for
 * the stored order id and shows a dialog. The host activity must be a PayCardActivity, because the
 * progress calls cast to it.
 */
package com.zenromex.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenromex.activity.PayCardActivity;
import com.zenromex.activity.PayOrderActivity;
import com.zenromex.activity.PaymentWebViewActivity;
import com.zenromex.activity.R;
import com.zenromex.activity.WebViewActivity;
import com.zenromex.alipay.pay.AlipayPay;
import com.zenromex.dialog.MyDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.weixin.pay.WinXinPay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayOnLineFragment extends Fragment {
	private EditText input_money;
	private Button sumbit;
	/**
	 * One radio button per payment row, in the same order as the server list, so a row's index
	 * also indexes this list.
	 */
	private List<RadioButton> payRadioBtns;
	/**
	 * Message codes for the Handler's switch; together with GET_ACT they must stay distinct (0, 1,
	 * 2, 3 and 99), or two replies would reach the same parser.
	 */
	private final int PAY_METHOD_SUC = 3;
	private final int CAREAT_ORDER_SUC = 1, PAY_SUC = 0, ERR = 99;
	/**
	 * orderId and payOrderId are filled only after an order is created, and the result query later
	 * reads orderId.
	 */
	private String userCode, selectedPayId,payOrderId,orderId;

	/**
	 * The parsed amount, kept for building the payment call and the success message after the
	 * order reply arrives.
	 */
	private double payMoney;


	private final int GET_ACT = 2;

	private ImageView imageView;
	private LinearLayout pay_ways;
	private List<Map<String, Object>> allPaymodeLsits;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_online_fragment, null);
		userCode = UserData.getUserCode(getActivity());
		// Clears any stale refresh request before views and requests are set up, so onResume does
		// not query a result for an order this fragment never made.
		PayOrderActivity.isRefreshPayResult = false;
		findViewById(view);

		// Both requests run at once, and their replies come back in any order through the handler.
		loadPayMethodData();
		loadPayActivityImage();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared on every resume, so it stays true only while the WeChat payment started by
		// checkSelectPayMthod is in progress.
		PAY_BALANCE = false;
		isRefreshPayResult();
	}

	private void findViewById(View v) {

		imageView = (ImageView) v.findViewById(R.id.pay_on_line_image);
		input_money = (EditText) v.findViewById(R.id.on_line_money);
		sumbit = (Button) v.findViewById(R.id.pay_online_sumbit);
		pay_ways = (LinearLayout) v.findViewById(R.id.add_pay_way);

		sumbit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sumbitPay();
			}
		});
	}

	private void isRefreshPayResult() {
		// The flag is set outside this fragment; clearing it after the query makes each request
		// trigger one result lookup.
		if (PayOrderActivity.isRefreshPayResult) {
			getPayResultData();
			PayOrderActivity.isRefreshPayResult = false;
		}
	}

	/**
	 * Public and static so other classes can see that a WeChat payment started here; it is set in
	 * checkSelectPayMthod and reset in onResume.
	 */
	public static boolean PAY_BALANCE = false;

	private void getPayResultData() {
		((PayCardActivity) getActivity()).pdShowing();
		// The order id goes at the end of the path. If no order has been created yet, string
		// concatenation appends "null".
		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).pay_BLANCE_RESULT
				+ orderId;

		AsyncTaskUnit.getStringFormService(handler, url, PAY_SUC, ERR);

	}

	private void sumbitPay() {

		String money = input_money.getText().toString();

		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).pay_ONLINE;
		
		// checkChar rejects only null or empty text, so text such as " " or "." gets past it and
		// fails in parseDouble below.
		if (checkChar(money)) {
			((PayCardActivity) getActivity()).pdShowing();

			try {
				payMoney = Double.parseDouble(money);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("UserCode", AES.Encrypt(userCode));
				// The amount is sent as the user typed it, not as the parsed double. For example,
				// "10" is sent as "10", while payMoney holds 10.0.
				jsonObject.put("RealPrice", AES.Encrypt(money));
				jsonObject.put("PayMethodID", AES.Encrypt(selectedPayId));

				HttpUtils.doPostByThread(url, CAREAT_ORDER_SUC, ERR, handler,
						jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
				// an amount that is no number, such as "."
				((PayCardActivity) getActivity()).pdDismiss();
				showToast("请输入充值金额");
			}

		}

	}

	/***
	 * 跳转付款页面
	 * 
	 * @param json
	 */
	private void parserPayOrderResult(String json) {
		Map<String, Object> map;
		try {
			map = JsonUtils.jsonToNextMap(json);
			if (null != map && map.size() > 0) {
				// Concatenating with "" turns a missing key into the text "null" instead of
				// throwing.
				orderId =   map.get("ReOrderID")+"";
				payOrderId =   map.get("PayReOrderID")+"";
				// payMoney + "" formats the double, so an input of "10" reaches the payment call
				// as "10.0".
				checkSelectPayMthod(map.get("BankListUrl") + "", payMoney + "");
			} else
				showToast("获取充值信息失败");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void checkSelectPayMthod(String urlString, String money) {
		// Method id "6" goes to WeChat, "7" goes to Alipay, and any other id opens the bank web
		// page built by makeUpPayUrl.
		if (TextUtils.equals("6", selectedPayId)) {
			PAY_BALANCE=true;
			new WinXinPay(getActivity(), urlString, money, payOrderId);
		} else if (TextUtils.equals("7", selectedPayId)) {
		
			new AlipayPay(getActivity(), urlString, this.orderId, payOrderId, // 订单Id
					money, // 支付金额
					"3", // 支付模块（在线支付：3）
					"1");
		} else {
			IntentUtil.start_activity(getActivity(),
					PaymentWebViewActivity.class, "pay_url", makeUpPayUrl(
							urlString, "3000", this.orderId, this.userCode,
							this.selectedPayId, "1"));
		}
	}

	/***
	 * 拼装付款的URL
	 */
	private String makeUpPayUrl(String url, String TypeID, String OrderID,
			String UserCode, String PayMethodID, String PayType) {

		// Example: url "u", TypeID "3000", OrderID "12", UserCode "a", PayMethodID "4", PayType
		// "1" gives "u?TypeID=3000&OrderID=12&UserCode=a&PayMethodID=4&PayType=1".
		return url + "?" + "TypeID=" + TypeID + "&" + "OrderID=" + OrderID + "&"
				+ "UserCode=" + UserCode + "&" + "PayMethodID=" + PayMethodID + "&"
				+ "PayType=" + PayType;
	}

	private void loadPayMethodData() { // 获取支付方式列表
		try {

			((PayCardActivity) getActivity()).pdShowing();
			String url = UserData.getIp(getActivity())
					+ HttpUrlUnit.getInstance(getActivity()).pay_METHOD + "2";// 传2获取在线支付方式
			AsyncTaskUnit.getStringFormService(handler, url, PAY_METHOD_SUC,
					ERR);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void parsePaysData(String result) {
		try {
			((PayCardActivity) getActivity()).pdDismiss();
			// The handler calls this for PAY_METHOD_SUC, and the progress shown in
			// loadPayMethodData is closed here rather than in the handler.
			allPaymodeLsits = JsonUtils.jsonToListMap(result);

			if (allPaymodeLsits != null && allPaymodeLsits.size() > 0) {
				initWayItem(allPaymodeLsits);
			} else
				MyToast.showToast(getActivity(), "获取支付数据失败，请您重试");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initWayItem(List<Map<String, Object>> lists) {

		// A new list is made for each call while rows are appended to pay_ways, so each button's
		// index matches its row for this list.
		payRadioBtns = new ArrayList<RadioButton>();
        for (int i=0;i<lists.size();i++) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.pay_item, null);
			TextView pay_back = (TextView) view
					.findViewById(R.id.pay_bank_type);
			pay_back.setText("" + lists.get(i). get("PayMethodName"));

			ImageView pay_action_icon = (ImageView) view
					.findViewById(R.id.pay_bank_action);
			pay_action_icon
					.setBackgroundResource(setbankIcon("" + lists.get(i).get("PayMethodID")     ));
			TextView back_hint = (TextView) view
					.findViewById(R.id.pay_bank_hint);
			back_hint.setText("" + lists.get(i).  get("RDes")    );

			RadioButton selected = (RadioButton) view
					.findViewById(R.id.pay_checked);
			// The row index and method id are captured per row, so a click selects that row's
			// method without looking it up again.
			setRadioButtonOnClickLister(selected, i,  "" + lists.get(i).  get("PayMethodID")      );
			payRadioBtns.add(selected);
			pay_ways.addView(view);
        }
		
		//设置默认选中第一个
		selectedPayMode(0, ""+ lists.get(0).  get("PayMethodID")   );
	}

	private void selectedPayMode(int pos, String payId) { // 模拟单选按钮
		// The buttons sit in separately inflated rows and share no RadioGroup, so this loop
		// unchecks all others. For example, pos 2 checks the third button and unchecks the rest.
		for (int i = 0; i < payRadioBtns.size(); i++) {
			if (pos == i) {
				selectedPayId = payId;
				payRadioBtns.get(i).setChecked(true);
			} else {
				payRadioBtns.get(i).setChecked(false);
			}
		}
	}

	private void setRadioButtonOnClickLister(RadioButton btn, final int pos,final String payId) { // 选取单选按钮点击事件

		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { // 选中支付方式
				selectedPayMode(pos, payId);
			}
		});
		
	}

	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies can arrive after the fragment is detached, and then getActivity() is null
			// and the casts below would fail.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case ERR:
				((PayCardActivity) getActivity()).pdDismiss();
				MyToast.showToast(getActivity(), R.string.load_err);
				break;
			case PAY_METHOD_SUC: // 加载支付方式后成功
				parsePaysData(msg.obj + "");
				break;
			case CAREAT_ORDER_SUC: // 创建订单成功
				((PayCardActivity) getActivity()).pdDismiss();
				parserPayOrderResult(msg.obj + "");
				break;

			case GET_ACT:
				((PayCardActivity) getActivity()).pdDismiss();
				parseActivityData(msg.obj + "");
				break;
			case PAY_SUC:{//支付金额结果
				((PayCardActivity) getActivity()).pdDismiss();
				parserPaymentResult(msg.obj + "");
				break;
			}

			default:
				break;
			}
		}
	};

	/**
	 * Set by parserPaymentResult and read later by the dialog's button listeners: 0 means success,
	 * 1 means failure.
	 */
	int type = 0;

	private int setbankIcon(String bankId) {// 根据不同银行设置不同的图标
		// Ids "1" and "5" share one bank icon, "6" and "7" get the WeChat and Alipay logos, and
		// "4" or any unknown id keeps the default card icon.
		int iconId = R.drawable.bank_card;

		if ("1".equals(bankId) || "5".equals(bankId)) {
			iconId = R.drawable.bank_cmbc;
		} else if ("6".equals(bankId)) {
			iconId = R.drawable.logo_weixinpay;
		} else if ("4".equals(bankId)) {
			iconId = R.drawable.bank_card;
		}else if("7".equals(bankId)){
			iconId = R.drawable.logo_alipay_app;
		}
		return iconId;
	}

	private boolean checkChar(String money) {
		boolean flag = true;

		// Only an empty or null amount is rejected here; the number format is checked by the
		// caller's parseDouble.
		if (money == null || money.length() < 1) {
			showToast("请输入充值金额");
			flag = false;
			return flag;
		}

		return flag;
	}

	private void showToast(String str) {
		MyToast.showToast(getActivity(), str);
	}

	/***
	 * 加载充值的推荐图片
	 */
	private void loadPayActivityImage() {

		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).pay_ACTIVITY;

		AsyncTaskUnit.getStringFormService(handler, url, GET_ACT, ERR);

	}

	/***
	 * 解析活动数据
	 * 
	 * @param josn
	 */
	private void parseActivityData(String josn) {
		try {
			final Map<String, Object> map = JsonUtils.jsonToNextMap(josn);
			// If the reply parses to null, map.get throws, and the catch leaves the image without
			// a click handler.
			loadImage(imageView, "" + map.get("appIndexImage"));
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The whole activity map is passed to the web view, so it can read whatever
					// keys the server sent.
					IntentUtil.start_activity(getActivity(),
							WebViewActivity.class, map);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadImage(final ImageView imageView, String url) {

		String imagePath = null;

		try {
			// The cache is tried first; a failing lookup is logged and treated as a cache miss.
			imagePath = DataService.getInstance().loadCacheFile(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imagePath != null && new File(imagePath).exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			DataService.getInstance().getHttpBitmapByThread(url,
					new BitmapCompleteListener() {

						@Override
						public void complete(Bitmap bitmap) {


							// A failed download shows the default product image, so the view is
							// never left blank.
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							

							} else
								imageView.setImageResource(R.drawable.home_product_default);

						}

					}, true);
		}
	}
	
	/**解析支付结果*/
	private void parserPaymentResult(String result){
		Map<String, Object> map;
		try {
			map = JsonUtils.jsonToNextMap(result);
			String msg;
			String rightName;
			String leftName;
			// Any non-empty result map counts as success, and an empty or null result counts as
			// failure. For example, payMoney 50.0 gives the message "已充值成功50.0元".
			if(map!=null&&map.size()>0){ //支付成功
				msg="已充值成功"+payMoney+"元";
				rightName="继续充值";
				leftName="关闭";
				type=0;
			}else{   //支付失败
				 msg="付款失败！";
				rightName="继续支付";
				leftName="取消";
				type=1;
				
				
			}

			
			// The dialog is shown before its views are looked up, so findViewById can resolve the
			// title, message and buttons.
			final  MyDialog  dialog=	new MyDialog(getActivity());
			dialog.show();
			TextView title_tv=   (TextView) dialog.findViewById(R.id.title);
			title_tv.setText("提示");
			
			TextView messgae =   (TextView) dialog.findViewById(R.id.messgae);
			messgae.setText(msg);
			
			
			TextView left_btn=   (TextView) dialog.findViewById(R.id.left_btn);
			TextView right_btn =   (TextView) dialog.findViewById(R.id.right_btn);
			
			right_btn.setText(rightName);
			left_btn.setText(leftName);
			
			
			
			right_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// After success, "继续充值" clears the amount for a new top-up; after failure, it
					// only closes the dialog and keeps the amount.
					if(type==0)
						input_money.setText("");
					dialog.dismiss();
				
				}
			});
			
			left_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Only after success does closing the dialog also finish the host activity.
					if(type==0)
						getActivity().finish();
					
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
