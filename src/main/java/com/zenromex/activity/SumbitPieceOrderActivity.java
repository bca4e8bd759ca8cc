/*
 * Collects what a pickup order needs and submits it. The product list, order type, total and count
 * come in through the launching Intent, while the default address, the pickup dates, the time
 * slots for a date and the available coupon count are fetched from the server. Results arrive
 * either through the listener objects, which fill dates, times and selecetDate, or as messages to
 * the handler, which closes the progress dialog and routes order and coupon replies to their
 * parsers. Showing a loaded date triggers loading its time slots, and submitting needs both an
 * address and a chosen slot.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SumbitPieceOrderActivity extends BaseActivity {

	public final String TAG = "SumbitPieceOrderActivity";
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.right_text)
	private TextView right_btn;
	@ViewInject(R.id.sumbit_order_money)
	private TextView toatal_money;
	@ViewInject(R.id.sumbit_order_date)
	private TextView select_date;
	@ViewInject(R.id.sumbit_order_day)
	private TextView select_day;
	@ViewInject(R.id.sumbit_order_slot)
	private TextView select_time;
	@ViewInject(R.id.sumbitr_date_or_counts)
	private TextView count_value;
	@ViewInject(R.id.sumbit_order_btn)
	private Button sumbit_order;
	@ViewInject(R.id.sumbit_order_action)
	private TextView time_action;
	@ViewInject(R.id.sumbit_select_get_order_time)
	private LinearLayout selectDate_time;
	// 选择地址栏
	@ViewInject(R.id.sumbit_order_mobile)
	private TextView moible;
	@ViewInject(R.id.sumbit_order_name)
	private TextView name;
	@ViewInject(R.id.address_detail)
	private TextView address_tv;
	@ViewInject(R.id.no_address)
	private RelativeLayout no_address;
	@ViewInject(R.id.has_address)
	private RelativeLayout select_address;
	@ViewInject(R.id.sumbit_user_coupon_hint)
	private TextView coupon_hint;




	/**
	 * Message codes for the handler. DATE_ERR is passed as the error code for the date, time,
	 * address and coupon requests, so a failure in any of them only closes the progress dialog.
	 */
	private final int DATE_SUC = 0;
	private final int TIME_SUC = 1;
	private final int DATE_ERR = 98;
	private final int SUMBIT_SUC = 2;
	private final int SUMBIT_ERR = 99;
	private final int ADD_SUC = 3;
	private final int COUPON_SUC = 4;

	private List<Map<String, Object>> dates;
	private List<Map<String, Object>> times;
	private SelecetDate selecetDate = null;
	private int dateIndex = 0;// 选择的日期的下标
	private int timeIndex= 0;// 选择的时间的下标
	/**
	 * Counts non-empty slot replies. Once it is above zero, later slot lists no longer overwrite
	 * the shown time, and setSelectDate stops fetching slots.
	 */
	private int loadCount = 0;
	/** Counts slot requests made again after an empty slot list; only one is made. */
	private int emptyCount = 0;

	private String userCode;
	private String orderMoney;
	private String orderCounts;
	private JSONArray products;
	private String orderType;

	/**
	 * These are public static, so code outside this activity can set a chosen address and raise
	 * the flag. refreshAddressInfo renders addressInfo only while the flag is true, then clears
	 * it.
	 */
	public static boolean isRefreshAdd = false;
	public static Map<String, Object> addressInfo = null;

	/**
	 * Created on the main thread during construction, so its messages run there and may touch
	 * views. Every case except SUMBIT_SUC closes the progress dialog directly; parseOrder closes
	 * it itself.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATE_SUC:
				pdDismiss();
				break;
			case TIME_SUC:
				pdDismiss();
				break;
			case DATE_ERR:
				pdDismiss();
				break;
			case SUMBIT_SUC:
				parseOrder(msg.obj.toString());
				break;

			case SUMBIT_ERR:
				pdDismiss();
				showToast(R.string.load_err);
				break;
			case COUPON_SUC:
				pdDismiss();
				parseCouponCountToJson(msg.obj+"");
				break;
		
			

			}

		};

	};

	private AsyncTaskListener loadDateLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String json) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> array) {
			// Keeps the list for the picker dialog and preselects the first date. A null or empty
			// list leaves the labels unchanged, and no slot request is made.
			dates = array;
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			if (dates != null && dates.size() > 0) {
				selecetDate.setDate(dates.get(0).get("CollDate") + "");
				setSelectDate(selecetDate);
			}

		}
	};

	private AsyncTaskListener loadTimeLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String json) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> array) {
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			times = array;
			if (times != null && times.size() > 0) {
				selecetDate.setTime(times.get(0).get("TimeGroupName") + "");
				selecetDate.setTimeId(times.get(0).get("TimeGroupID") + "");

				if (loadCount == 0) {
					setSelectTime(selecetDate);
				}
				loadCount++;

			} else {
				// When no slots come back, emptyCount++ < 1 lets exactly one re-request through
				// for the first date. It is 0 on the first empty reply, so the request is sent and
				// the count becomes 1; on the next empty reply 1 < 1 fails and the request is
				// skipped.
				if (dates != null && dates.size() > 0 && emptyCount++ < 1) {
					loadTimeData((dates.get(0).get("CollDate")).toString());
				}
			}

		}
	};

	private AsyncTaskListener loadAddressLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String json) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> array) {
			// Takes the first row as the default address. On an empty reply addressInfo keeps its
			// current value, which on first load is the empty map set in setViewAttribute, so the
			// no-address panel is shown.
			if (array != null && array.size() > 0) {
				addressInfo = array.get(0);
			}
			setAddressInformation(addressInfo);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sumbit_piece_order);
		ViewUtils.inject(this);
		userCode = UserData.getUserCode(this);

		setViewAttribute();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, but isRefreshAdd was just cleared there, so only a
		// flagged return redraws the address.
		refreshAddressInfo();

	}

	// 设置界面
	private void setViewAttribute() {
		try {
			// A missing or malformed product extra throws here and skips the rest of the block.
			// The three loads below still run because they sit outside the try.
			products = new JSONArray(getIntent().getStringExtra("product"));
			orderType = getIntent().getStringExtra("order_type");
			// Resets the static address so a value left from an earlier visit is not submitted
			// before the default-address reply arrives. Submitting before then reports that there
			// is no address.
			addressInfo = new HashMap<String, Object>();
			isRefreshAdd = false;
			back_text.setBackgroundResource(R.drawable.btn_back);
			title.setText("提交订单");
			orderMoney = getIntent().getStringExtra("order_money");
			orderCounts = getIntent().getStringExtra("order_count");

			// Example: an order_money extra of "12.5" shows as ￥12.50.
			toatal_money.setText("￥"
					+ String.format("%.2f", Double.parseDouble(orderMoney)));
			count_value.setText("x" + orderCounts);

		} catch (Exception e) {
			e.printStackTrace();
		}
		loadAddressData();
		loadDateData();
		sumbitGetCoupon();

	}

	private void refreshAddressInfo() {
		if (isRefreshAdd) {
			setAddressInformation(addressInfo);
		}
		isRefreshAdd = false;
	}
	
	private void parseCouponCountToJson(String json){
		Log.i("--------", "json------" + json);
		try {
			JSONObject jb = new JSONObject(json);
			// A count of 3 shows the hint with that number, and 0 or less hides it. A reply
			// without success leaves the hint as it was.
			if ("true".equals(jb.getString("IsSuccess"))) {
				int couponCount = Integer.parseInt(jb.getString("ReturnObject"));
				if (couponCount > 0) {
					coupon_hint.setVisibility(View.VISIBLE);
					coupon_hint.setText("(您有"+couponCount+"张优惠券，提交订单后可选择使用）");
				} else {
					coupon_hint.setVisibility(View.GONE);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseOrder(String json) {
		pdDismiss();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// The order fields come back encrypted and are decrypted before being handed to
			// PayOrderActivity. PayType is fixed to "1" for this flow.
			if ("true".equals(jsonObject.getString("IsSuccess"))) {
				JSONObject jb = new JSONObject(
						jsonObject.getString("ReturnObject"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("OrderID", AES.Decrypt(jb.getString("OrderID")));
				map.put("TypeID",
						AES.Decrypt(jb.getString("OrderCategoryID")));
				map.put("RealPrice", AES.Decrypt(jb.getString("RealPrice")));
				map.put("AvailableBalance",
						AES.Decrypt(jb.getString("AvailableBalance")));
				map.put("PayType", "1");

				IntentUtil.start_activity(this, PayOrderActivity.class, map);
				// Removes this screen so going back from payment does not land on an order that
				// was already submitted.
				finish();
			} else {
				// On failure the server's ReturnString is shown as the message.
				showToast(jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@OnClick(R.id.sumbit_select_get_order_time)
	private void selectDateTime(View v) {
		// Passes the current indexes so the dialog opens on the previous choice. The returned
		// SelecetDate carries the new indexes and its own slot list, which replaces times.
		showselectDateDialog(dates, times, false, true, dateIndex,timeIndex,
				new SelectDateDialog.GetSelectDateLister() {

					@Override
					public void selectResult(SelecetDate date) {
						if (date != null) {
							selecetDate = date;
						}
						dateIndex = date.getDateIndex();
						timeIndex =date.getTimeIndex();
						times =date.getTimes();
						setSelectDate(selecetDate);
						setSelectTime(selecetDate);
						time_action.setBackgroundResource(R.drawable.action_down);
					}
				});
		// The arrow points up while the dialog is open, and the callback turns it back down after
		// a choice.
		time_action.setBackgroundResource(R.drawable.action_up);
	}

	@OnClick(R.id.sumbit_order_btn)
	private void sumbitOrder(View v) {
		sumbitOrder();
	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.has_address)
	private void selectAddress(View v) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		map.put("order_type",orderType);
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	@OnClick(R.id.add_address_btn)
	private void addAddress(View v) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		map.put("order_type",orderType);
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	/**
	 * 
	 * @param selectDate
	 *            选择的日期，其下标为当前日期的数组下标
	 */
	private void setSelectDate(SelecetDate selectDate) {
		try {
			select_date.setText(selectDate.getDate());

			// Showing a date fetches its slots only before the first slot list has arrived. Later
			// choices already come with their slots from the dialog.
			if (loadCount < 1) {
				loadTimeData(selectDate.getDate().toString());
			}
			// The weekday text comes from the dates row at the SelecetDate's index. Any exception
			// here is caught after the date label has already been set.
			select_day.setText(dates.get(selectDate.getDateIndex()).get(
					"DayName")
					+ "");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setSelectTime(SelecetDate selsectDate) {
		pdDismiss();
		select_time.setText(selsectDate.getTime());

	}

	private void loadDateData() {
		pdShowing();
		// 获取上门取件时间
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).pick_DATA + "/" + 1 + "/"
				+ UserData.getCityCode(this)+"";
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, DATE_SUC,
				DATE_ERR, loadDateLister);

	}

	private void loadTimeData(String date) {
		pdShowing();
		// The date string is appended straight after the time-span path, followed by the city
		// code.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).time_SPAN + date + "/"
				+ UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, TIME_SUC,
				DATE_ERR, loadTimeLister);

	}

	private void setAddressInformation(Map<String, Object> addressInfo) {

		pdDismiss();
		try {
			// Each field is stored encrypted and is decrypted for display. The full address is the
			// PCAAddress value followed by the Address value. A missing key throws and can leave
			// the labels partly filled.
			if (addressInfo != null && addressInfo.size() > 0) {
				select_address.setVisibility(View.VISIBLE);
				no_address.setVisibility(View.GONE);

				name.setText(AES.Decrypt(addressInfo.get("ReceiveName").toString()));
				moible.setText(AES.Decrypt(addressInfo.get("Mobile").toString()));
				String fullAddress = AES.Decrypt(addressInfo.get("PCAAddress").toString())
						+ AES.Decrypt(addressInfo.get("Address").toString());
				address_tv.setText(fullAddress);

			} else {
				select_address.setVisibility(View.GONE);
				no_address.setVisibility(View.VISIBLE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void loadAddressData() {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).my_ADDR + userCode + "/"
				+ "DEFAULT" + "/" + UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, ADD_SUC,
				DATE_ERR, loadAddressLister);

	}

	private void sumbitOrder() {
		try {
			// Checks run in order: address first, then a chosen slot. selecetDate stays null until
			// a date or slot reply arrives or a choice is made in the dialog.
			if (addressInfo != null && addressInfo.size() > 0) {
				if (selecetDate != null) {
					// 提交
					pdShowing();
					JSONObject jb = new JSONObject();

					String url = UserData.getIp(this)
							+ HttpUrlUnit.getInstance(this).creat_PIECE_ORDER;

					// The order sits under the m_OrderCreate key. The reply goes to SUMBIT_SUC or
					// SUMBIT_ERR on the handler.
					jb.put("m_OrderCreate", changeOrderToJson());
					HttpUtils.doPostByThread(url, SUMBIT_SUC, SUMBIT_ERR,
							handler, jb);

				} else {
					showToast("您未选择取件时间");

				}
			} else {
				showToast("您还没有没有地址信息哦");

			}
		} catch (Exception e) {

		}
	}

	private JSONObject changeOrderToJson() throws JSONException {
		JSONObject jb = new JSONObject();

		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("AddressId", AES.Encrypt(addressInfo.get("AddressId") + ""));
		// CollDate is read from the shown label rather than from selecetDate, so it is whatever
		// date the screen displays.
		jb.put("CollDate", AES.Encrypt(select_date.getText().toString()));
		jb.put("CollTimeGroupID", AES.Encrypt(selecetDate.getTimeId()));
		jb.put("CollTimeGroup", AES.Encrypt(selecetDate.getTime()));
		// The products array is sent as received, without encryption, while each scalar field is
		// encrypted. SourceID and StorageMonth are fixed values.
		jb.put("m_OrderProCat", products);
		jb.put("SourceID", AES.Encrypt("2"));
		jb.put("StorageMonth", AES.Encrypt("-1"));
		jb.put("OrderCategoryID", AES.Encrypt(orderType));

		return jb;
	}
	
	private void sumbitGetCoupon(){
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).get_Available_COUPON_COUNT;
		
		try {
			// The body from getJsonFromProduct is posted, and its reply goes to COUPON_SUC, which
			// hands it to parseCouponCountToJson.
			HttpUtils.doPostByThread(url, COUPON_SUC, DATE_ERR, handler, getJsonFromProduct());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Joins each product's ProOrderCategoryCode with commas and no trailing comma. Codes A, B and
	 * C give "A,B,C", and a single product gives "A".
	 */
	private String getAllProductId() throws JSONException{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < products.length(); i++) {
			builder.append(((JSONObject) products.get(i)).getString("ProOrderCategoryCode"));
			if (i == products.length() - 1) {
				break;
			}
			builder.append(",");
		}
		return builder.toString();
	}

	/**
	 * Wraps the encrypted coupon query under m_AvailableCouponPram. TypeID is fixed to "1", and
	 * the price and count are the Intent's order_money and order_count strings.
	 */
	private JSONObject getJsonFromProduct() throws JSONException {
		JSONObject jb = new JSONObject();
		JSONObject couponParams = new JSONObject();
	
			couponParams.put("UserCode", AES.Encrypt(userCode));
			couponParams.put("TypeID", AES.Encrypt("1"));
			couponParams.put("ProPrice", AES.Encrypt(orderMoney+""));
			couponParams.put("ProCount", AES.Encrypt(orderCounts));
			couponParams.put("ProOrderCategoryCodes", AES.Encrypt(getAllProductId()));

		jb.put("m_AvailableCouponPram", couponParams);

		return jb;
	}

}
