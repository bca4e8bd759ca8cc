/*
 * Lets the user submit a monthly order: pick a start date, a delivery address and, when they hold
 * no basket, a basket delivery date and time slot. Setup reads the order amount and basket count
 * from the launching intent, then starts the address, date and coupon-count requests. Every reply
 * comes back through one Handler keyed by message code, which hands it to a parser. The date reply
 * seeds both date selections and starts the slot request. The chosen address is kept in static
 * fields on SumbitPieceOrderActivity that are reread on each resume. A successful submit opens
 * PayOrderActivity and closes this screen.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SumbitMonthActivity extends BaseActivity {
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.sumbit_order_money)
	private TextView toatal_money;
	// ----------地址
	@ViewInject(R.id.has_address)
	private RelativeLayout select_address;
	@ViewInject(R.id.no_address)
	private RelativeLayout no_address;
	@ViewInject(R.id.sumbit_order_name)
	private TextView name;
	@ViewInject(R.id.address_detail)
	private TextView address_tv;
	@ViewInject(R.id.sumbit_order_mobile)
	private TextView moible;
	@ViewInject(R.id.sumbitr_date_or_counts)
	private TextView end_date;
	@ViewInject(R.id.sumbit_order_btn)
	private Button sumbit_order;
	@ViewInject(R.id.sumbit_order_is_basket)
	private LinearLayout get_basket_layout;
	@ViewInject(R.id.sumbit_basket_date_time)
	private LinearLayout select_basket_date_time;
	@ViewInject(R.id.sumbit_order_basket_date)
	private TextView select_basket_date;
	@ViewInject(R.id.sumbit_order_basket_day)
	private TextView select_basket_day;
	@ViewInject(R.id.sumbit_order_basket_slot)
	private TextView select_basket_time;
	@ViewInject(R.id.sumbit_order_basket_action)
	private TextView select_basket_action;
	@ViewInject(R.id.time_icon)
	private TextView time_action;
	@ViewInject(R.id.sumbit_order_star_date)
	private TextView select_date;
	@ViewInject(R.id.sumbit_order_end_date)
	private TextView select_day_date;
	@ViewInject(R.id.sumbit_select_get_order_time)
	private LinearLayout select_date_time;
	@ViewInject(R.id.right_text)
	private TextView right_btn;
	@ViewInject(R.id.sumbit_user_coupon_hint)
	private TextView coupon_hint;
	/**
	 * Read once in onCreate and sent, encrypted, with the address, coupon and order requests.
	 */
	private String userCode;

	/**
	 * Parsed date reply; each entry is read for CollDate and DayName, and the list is shared by
	 * both date dialogs.
	 */
	private List<Map<String, Object>> dates;
	/**
	 * Parsed slot reply (TimeGroupName, TimeGroupID), replaced by the basket dialog's own list
	 * after a pick.
	 */
	private List<Map<String, Object>> times;
	private SelecetDate selecetDate = null;
	/**
	 * Last start-date dialog position, passed back in so the dialog reopens on the previous
	 * choice.
	 */
	private int dateIndex = 0;
	private int timeIndex = 0;
	/**
	 * Count of non-empty slot replies; once above zero, picking a basket date fetches no more
	 * slots.
	 */
	private int loadCount = 0;
	/**
	 * Lets exactly one empty slot reply trigger a retry: the check 0 < 1 passes, then the value is
	 * 1 and later empty replies do nothing.
	 */
	private int emptyCount = 0;
	/**
	 * Parsed from the intent; zero or less means the user has no basket yet.
	 */
	private int basketCount = 0;
	private SelecetDate selecetBasksetDate = null;
	private int basketDateIndex = 0;
	private int basketTimeIndex = 0;
	private String orderMoney;
	/**
	 * Sent as IsSendBasket: 1 when a basket must be delivered, 0 otherwise, set only by
	 * checkGetBasket.
	 */
	private int isSendBasket = 0;
	/**
	 * Message codes used as msg.what by the request helpers; ERR is shared by every request.
	 */
	private final int DATE_SUC = 0;
	private final int TIME_SUC = 1;
	private final int SUMBIT_SUC = 2;
	private final int ERR = 99;
	private final int ADD_SUC = 3;
	private final int COUPON_SUC = 4;
	/**
	 * Runs on the thread that created the activity, so the parsers may touch views; "" + msg.obj
	 * turns a null payload into the text "null" rather than throwing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATE_SUC:
				pdDismiss();
				parserDateData("" + msg.obj);
				break;
			case TIME_SUC:
				pdDismiss();
				parserTimeData("" + msg.obj);
				break;
			case ADD_SUC:
				pdDismiss();
				parserAddressData("" + msg.obj);
				break;
			case SUMBIT_SUC:
				// Not dismissed here because parseOrder dismisses the progress dialog itself.
				parseOrder(msg.obj.toString());
				break;
			case COUPON_SUC:
				pdDismiss();
				parseCouponCountToJson("" + msg.obj);
				break;
			case ERR:
				pdDismiss();
				showToast(R.string.load_err);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sumbit_month_order);
		ViewUtils.inject(this);
		userCode = UserData.getUserCode(this);
		setViewAttribute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshAddressInfo();
	}

	private void setViewAttribute() {
		// Clears the shared address and refresh flag so an address left over from an earlier order
		// screen is not shown or submitted.
		SumbitPieceOrderActivity.addressInfo = new HashMap<String, Object>();
		SumbitPieceOrderActivity.isRefreshAdd = false;
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("提交订单");
		orderMoney = getIntent().getStringExtra("order_money");
		// Throws NumberFormatException if the extra is missing or not an integer, and that
		// exception is not caught here.
		basketCount = Integer.parseInt(getIntent().getStringExtra("basket_count"));
		// Formats to two decimals, so an order_money of "12.5" is shown as ￥12.50.
		toatal_money.setText("￥" + String.format("%.2f", Double.parseDouble(orderMoney)));
		checkGetBasket();
		loadAddressData();
		loadDateData();
		sumbitGetCoupon();
	}

	// -------------------已有筐时隐藏送筐选项，否则显示并标记需要送筐
	private void checkGetBasket() {
		if (basketCount > 0) {
			get_basket_layout.setVisibility(View.GONE);
			isSendBasket = 0;
		} else {
			get_basket_layout.setVisibility(View.VISIBLE);
			isSendBasket = 1;
		}
	}

	private void refreshAddressInfo() {
		// The flag is cleared after use so a later resume does not apply the same address again.
		if (SumbitPieceOrderActivity.isRefreshAdd) {
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
			SumbitPieceOrderActivity.isRefreshAdd = false;
		}
	}

	// ---------------------解析服务器传来的订单ID
	private void parseOrder(String json) {
		pdDismiss();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// Compared as text, so a boolean true or the string "true" from the server both pass.
			if ("true".equals(jsonObject.getString("IsSuccess"))) {
				JSONObject jb = new JSONObject(jsonObject.getString("ReturnObject"));
				Map<String, Object> map = new HashMap<String, Object>();
				// Values come back encrypted and are decrypted before being passed on; PayType is
				// always "1" from this screen.
				map.put("OrderID", AES.Decrypt(jb.getString("OrderID")));
				map.put("TypeID", AES.Decrypt(jb.getString("OrderCategoryID")));
				map.put("RealPrice", AES.Decrypt(jb.getString("RealPrice")));
				map.put("AvailableBalance", AES.Decrypt(jb.getString("AvailableBalance")));
				map.put("PayType", "1");
				IntentUtil.start_activity(SumbitMonthActivity.this, PayOrderActivity.class, map);
				finish();
			} else {
				showToast(jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------点击
	@OnClick(R.id.sumbit_select_get_order_time)
	private void selectDateTime(View v) {
		// The two flags differ from the basket dialog's (true, false against false, true); the
		// same dates and times lists are passed to both.
		showselectDateDialog(dates, times, true, false, dateIndex, timeIndex, new SelectDateDialog.GetSelectDateLister() {

			@Override
			public void selectResult(SelecetDate date) {
				if (date != null) {
					selecetDate = date;
				}
				dateIndex = date.getDateIndex();
				timeIndex = date.getTimeIndex();
				setSelectDate(selecetDate);
				time_action.setBackgroundResource(R.drawable.action_down);
			}
		});
		// Shows the up arrow while the dialog is open; the callback puts the down arrow back.
		time_action.setBackgroundResource(R.drawable.action_up);
	}

	@OnClick(R.id.sumbit_order_is_basket)
	private void selectBasketDate(View v) {
		showselectDateDialog(dates, times, false, true, basketDateIndex, basketTimeIndex,
				new SelectDateDialog.GetSelectDateLister() {

					@Override
					public void selectResult(SelecetDate date) {
						if (date != null) {
							selecetBasksetDate = date;
						}
						basketDateIndex = date.getDateIndex();
						basketTimeIndex = date.getTimeIndex();
						// the dialog holds the chosen date's slots; the chosen slot is kept
						times = date.getTimes();
						setBasketSelectDate(selecetBasksetDate);
						setSelectTime(selecetBasksetDate);
						select_basket_action.setBackgroundResource(R.drawable.action_down);
					}
				});
		select_basket_action.setBackgroundResource(R.drawable.action_up);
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
		// Only the select path passes order_type "2"; the add path sends select_add alone.
		map.put("order_type", "2");
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	@OnClick(R.id.no_address)
	private void addAddress(View v) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	// -------------------------下单
	private void sumbitOrder() {
		try {
			// Blocks submission until an address is present, either loaded as default or chosen on
			// the address screen.
			if (SumbitPieceOrderActivity.addressInfo == null || SumbitPieceOrderActivity.addressInfo.size() <= 0) {
				showToast("您还没有没有地址信息哦");
			} else {
				pdShowing();
				JSONObject jb = new JSONObject();
				String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).sumbit_MONTH_SERVICE;
				jb.put("m_OrderCreate", getJsonFromMOnthOrderInfo());
				HttpUtils.doPostByThread(url, SUMBIT_SUC, ERR, handler, jb);
			}
		} catch (Exception e) {
			pdDismiss();
			showToast(R.string.load_err);
		}
	}

	/**
	 * Every value is AES-encrypted text; start and end dates are read from the text views, so what
	 * is shown is exactly what is sent.
	 */
	private JSONObject getJsonFromMOnthOrderInfo() throws JSONException {
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		// "" + turns a missing AddressId into the text "null" rather than throwing.
		jb.put("AddressId", AES.Encrypt("" + SumbitPieceOrderActivity.addressInfo.get("AddressId")));
		jb.put("StartDate", AES.Encrypt(select_date.getText().toString()));
		jb.put("EndDate", AES.Encrypt(end_date.getText().toString()));
		jb.put("IsSendBasket", AES.Encrypt(isSendBasket + ""));
		jb.put("DeliDate", AES.Encrypt(selecetBasksetDate.getDate()));
		jb.put("DeliTimeGroupID", AES.Encrypt(selecetBasksetDate.getTimeId()));
		jb.put("DeliTimeGroup", AES.Encrypt(selecetBasksetDate.getTime()));
		jb.put("SourceID", AES.Encrypt("2"));
		return jb;
	}

	// --------------------------配送时间
	private void setSelectDate(SelecetDate selectDate) {
		try {
			select_date.setText(selectDate.getDate());
			// The end date is the start date plus one month, parsed and formatted with the
			// yyyy-MM-dd pattern.
			end_date.setText(DateUnit.addMonth(1, "yyyy-MM-dd",selectDate.getDate()));
			// DayName is looked up by the selection's date index, so dates must already hold that
			// index; any exception is only logged.
			select_day_date.setText("" + this.dates.get(selectDate.getDateIndex()).get("DayName"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setBasketSelectDate(SelecetDate basketSelectDate) {
		// Only acts when a basket is to be delivered, matching isSendBasket = 1.
		if (basketCount <= 0) {
			select_basket_date.setText(basketSelectDate.getDate());
			select_basket_day.setText("" + dates.get(basketSelectDate.getDateIndex()).get("DayName"));
			// slots are loaded only until the first list has arrived
			if (loadCount < 1)
				loadTimeData(basketSelectDate.getDate().toString());
		}
	}

	private void setSelectTime(SelecetDate basketSelectDate) {
		select_basket_time.setText(basketSelectDate.getTime());
	}

	// ----------------------------加载选择日期，时间
	// --------------加载日期
	private void loadDateData() {
		pdShowing();
		// The "/2/" path segment and city code select which collection dates the server returns.
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).pick_DATA + "/2/" + UserData.getCityCode(this);
		AsyncTaskUnit.getStringFormService(handler, url, DATE_SUC, ERR);
	}

	private void parserDateData(String josn) {
		try {
			dates = JsonUtils.jsonToListMap(josn);
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			if (selecetBasksetDate == null) {
				// The initial date, time and id given here are replaced: the date right below and
				// the time and id when the first slot list arrives.
				selecetBasksetDate = new SelecetDate("2015-12-12", "11:00-13:00", "1", 0, 0, times);
			}
			// Both selections default to the first listed date; an empty list leaves both labels
			// unset and starts no slot request.
			if (dates != null && dates.size() > 0) {
				selecetDate.setDate("" + dates.get(0).get("CollDate"));
				selecetBasksetDate.setDate("" + dates.get(0).get("CollDate"));
				setSelectDate(selecetDate);
				setBasketSelectDate(selecetBasksetDate);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// --------加载时间
	private void loadTimeData(String date) {
		pdShowing();
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).time_SPAN + "/" + date + "/"
				+ UserData.getCityCode(this);
		AsyncTaskUnit.getStringFormService(handler, url, TIME_SUC, ERR);
	}

	private void parserTimeData(String json) {
		try {
			if (selecetBasksetDate == null) {
				selecetBasksetDate = new SelecetDate();
			}
			times = JsonUtils.jsonToListMap(json);
			if (times != null && times.size() > 0) {
				// Each non-empty reply resets the basket slot to the first entry, even if that
				// slot is not displayed.
				selecetBasksetDate.setTime("" + times.get(0).get("TimeGroupName"));
				selecetBasksetDate.setTimeId("" + times.get(0).get("TimeGroupID"));
				// The first list gives the default slot; later ones come from the dialog.
				if (loadCount == 0) {
					setSelectTime(selecetBasksetDate);
				}
				loadCount++;
			} else if (emptyCount++ < 1) {
				// The first empty slot list makes one new slot request for the first listed date,
				// not for the date that was picked.
				if (dates != null && dates.size() > 0) {
					loadTimeData(dates.get(0).get("CollDate").toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// ---------------------------加载地址，并显示到界面上
	private void loadAddressData() {
		pdShowing();
		// The DEFAULT path segment asks for the user's default address in the current city.
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).my_ADDR + userCode + "/" + "DEFAULT/"
				+ UserData.getCityCode(this);
		AsyncTaskUnit.getStringFormService(handler, url, ADD_SUC, ERR);
	}

	// -----------------解析地址
	private void parserAddressData(String json) {
		try {
			// Only the first entry is used; with no entries the shared map stays as set up,
			// usually empty, so the no-address layout is shown.
			if (JsonUtils.jsonToListMap(json) != null && JsonUtils.jsonToListMap(json).size() > 0) {
				SumbitPieceOrderActivity.addressInfo = JsonUtils.jsonToListMap(json).get(0);
			}
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------设置地址信息到界面上
	private void setAddressInformation(Map<String, Object> addressInfo) {
		// Dismissed here as well because this is also reached from onResume without a request.
		pdDismiss();
		try {
			if (addressInfo != null && addressInfo.size() > 0) {
				select_address.setVisibility(View.VISIBLE);
				no_address.setVisibility(View.GONE);
				name.setText(AES.Decrypt(addressInfo.get("ReceiveName").toString()));
				moible.setText(AES.Decrypt(addressInfo.get("Mobile").toString()));
				// Province/city/area text and street address are decrypted separately and joined
				// with no separator.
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

	private void sumbitGetCoupon() {
		pdShowing();
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).get_Available_COUPON_COUNT;
		try {
			// Runs on a background thread; the reply arrives as COUPON_SUC, or ERR on failure.
			HttpUtils.doPostByThread(url, COUPON_SUC, ERR, handler, getJsonFromProduct());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseCouponCountToJson(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			// A non-success reply leaves the hint in whatever state it had.
			if ("true".equals(jb.getString("IsSuccess"))) {
				int couponCount = Integer.parseInt(jb.getString("ReturnObject"));
				if (couponCount > 0) {
					coupon_hint.setVisibility(View.VISIBLE);
					// A count of 3, for example, shows the hint with 3 in it; zero or less hides
					// it.
					coupon_hint.setText("(您有" + couponCount + "张优惠券，提交订单后可选择使用）");
				} else {
					coupon_hint.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the coupon parameters under m_AvailableCouponPram; the whole order counts as one
	 * product priced at the intent's order_money, with type "2" and category codes "-1" sent as
	 * fixed values.
	 */
	private JSONObject getJsonFromProduct() throws JSONException {
		JSONObject jb = new JSONObject();
		JSONObject couponParams = new JSONObject();
		couponParams.put("UserCode", AES.Encrypt(userCode));
		couponParams.put("TypeID", AES.Encrypt("2"));
		couponParams.put("ProPrice", AES.Encrypt(orderMoney));
		couponParams.put("ProCount", AES.Encrypt("1"));
		couponParams.put("ProOrderCategoryCodes", AES.Encrypt("-1"));
		jb.put("m_AvailableCouponPram", couponParams);
		return jb;
	}
}
