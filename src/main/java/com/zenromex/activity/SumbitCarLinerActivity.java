/*
 * Shows and submits an order for washing car liners. At creation it lists the products marked in
 * CarLinerActivity.selectedProducts with the total passed in the intent. It then starts four
 * background requests: default address, pickup dates, storage-month pricing and available coupon
 * count. Every reply comes back to one Handler, which maps the message code to a parser. The date
 * parser picks the first date and asks for that date's time slots, and the slot parser picks the
 * first slot. saveMonth records the storage choice (-2 not chosen, -1 no storage, 0 and up a
 * picker index meaning saveMonth+1 months). Submitting needs an address and a storage decision,
 * posts AES-encrypted order JSON, and on success opens payment and closes this screen.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.dialog.SelectMonthDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.LogUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;
import com.zenromex.view.pickerView.SelectMonthPicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SumbitCarLinerActivity extends BaseActivity {
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title_text;
	@ViewInject(R.id.no_address)
	private RelativeLayout no_address;
	@ViewInject(R.id.has_address)
	private RelativeLayout select_address;
	@ViewInject(R.id.wash_product)
	private LinearLayout wash_products;
	@ViewInject(R.id.sumbit_order_name)
	private TextView name;
	@ViewInject(R.id.sumbit_order_mobile)
	private TextView moible;
	@ViewInject(R.id.address_detail)
	private TextView address_tv;
	@ViewInject(R.id.toatal_money)
	private TextView toatal_money;
	@ViewInject(R.id.save)
	private RadioButton save_btn;
	@ViewInject(R.id.no_save)
	private RadioButton no_save_btn;
	@ViewInject(R.id.sumbit_select_save_month)
	private LinearLayout select_save_month;
	@ViewInject(R.id.save_action)
	private TextView save_action;
	@ViewInject(R.id.save_time)
	private TextView save_time;
	@ViewInject(R.id.save_money)
	private TextView save_money;
	@ViewInject(R.id.save_back_date)
	private TextView save_back_date;
	@ViewInject(R.id.no_save_hint)
	private TextView no_save_hint;
	@ViewInject(R.id.save_price_hint)
	private TextView save_price_hint;
	@ViewInject(R.id.sumbit_select_get_order_time)
	private LinearLayout selectDate_time;
	@ViewInject(R.id.sumbit_order_date)
	private TextView select_date;
	@ViewInject(R.id.sumbit_order_day)
	private TextView select_day;
	@ViewInject(R.id.sumbit_order_slot)
	private TextView select_time;
	@ViewInject(R.id.sumbit_order_action)
	private TextView time_action;
	@ViewInject(R.id.sumbit_order_btn)
	private TextView sumbit_order_btn;
	@ViewInject(R.id.sumbit_user_coupon_hint)
	private TextView coupon_hint;

	// 获取具体地址
	private final int GET_ADDRESS_SUC = 0;
	// 获取送洗日期成功
	private final int DATE_SUC = 1;
	// 获取送洗时间段成功
	private final int TIME_SUC = 2;
	/**
	 * Shared by both the date request and the slot request; the handler only dismisses the
	 * progress indicator for it and shows no message.
	 */
	private final int DATE_ERR = 98;
	/**
	 * Shared by the address, storage-pricing and coupon requests; the handler shows the load_err
	 * toast for it.
	 */
	private final int ERR = 99;
	private final int GET_SAVE_MONTH_SUC = 3;
	private final int COUPON_SUC = 5;
	private final int SUMBIT_SUC = 6;
	private final int SUMBIT_ERR = 97;
	/**
	 * Holds the chosen date, slot name and slot id; changeOrderToJson reads the slot from here, so
	 * it must be filled before an order is submitted.
	 */
	private SelecetDate selecetDate = null;
	/**
	 * Date and slot indexes are passed back into the picker dialog so it reopens on the last
	 * choice.
	 */
	private int dateIndex = 0;
	private int timeIndex = 0;
	/**
	 * Server lists of maps; the keys read are CollDate and DayName for dates and TimeGroupName and
	 * TimeGroupID for slots.
	 */
	private List<Map<String, Object>> dates;
	private List<Map<String, Object>> times;
	/**
	 * Counts non-empty slot replies; while it is 0, setSelectDate requests slots and paserTimeData
	 * shows the first slot, and after that the dialog supplies slots.
	 */
	private int loadCount = 0;
	/** Counts slot requests made again after an empty slot list; only one is made. */
	private int emptyCount = 0;
	/**
	 * Read once in onCreate and encrypted into both the coupon request and the order.
	 */
	private String userCode;
	// 保存月份
	private Map<String, Object> saveMonthes;
	/**
	 * -2 means no storage choice yet, so sumbitOrder refuses to post; -1 means no storage; 0 and
	 * up is a 0-based month index.
	 */
	private int saveMonth = -2;
	// 商品数量
	private int productCount = 0;
	// 保存月费用
	private double saveMonthPrice = 0;
	//总费用
	private Double totalMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sumbit_car_liner_order);
		ViewUtils.inject(this);
		// Starts this screen with an empty shared address map and a cleared flag, so only this
		// screen's default-address reply or a later selection fills them.
		SumbitPieceOrderActivity.addressInfo = new HashMap<String, Object>();
		SumbitPieceOrderActivity.isRefreshAdd = false;
		userCode = UserData.getUserCode(this);
		// Fills the views and starts all background requests in one pass.
		setViewAttbritue();
	}

	private void setViewAttbritue() {
		title_text.setText("洗车垫");
		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);
		addWshingProduct();
		loadAddressData();
		loadDateData();
		loadSaveMonthData();
		sumbitGetCoupon();
	}

	private void addWshingProduct() {
		// Double.parseDouble throws if the order_money extra is missing or not a number, so the
		// caller must always pass it.
		totalMoney = Double.parseDouble(getIntent().getStringExtra(
				"order_money"));
		toatal_money.setText("￥" + String.format("%.2f", totalMoney));
		// Clears the layout's rows before one row is added per product with a count above zero.
		wash_products.removeAllViews();
		for (int i = 0; i < CarLinerActivity.selectedProducts.size(); i++) {
			// Products of category "007" are listed and priced but left out of productCount, which
			// feeds ProCount in the coupon request.
			if (CarLinerActivity.selectedProducts.get(i).getCount() > 0) {
				if (!"007"
						.equals(CarLinerActivity.selectedProducts.get(i)
								.getCategoryID()))
					productCount += CarLinerActivity.selectedProducts.get(i)
							.getCount();
				View view = LayoutInflater.from(this).inflate(
						R.layout.wash_car_item, null);
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView count = (TextView) view.findViewById(R.id.count);
				TextView price = (TextView) view.findViewById(R.id.price);
				name.setText(CarLinerActivity.selectedProducts.get(i)
						.getProductName());
				count.setText(""
						+ CarLinerActivity.selectedProducts.get(i).getCount());
				// Row price is count times unit price, e.g. 2 × 15.5 shows "￥31.00".
				double money = CarLinerActivity.selectedProducts.get(i)
						.getCount()
						* CarLinerActivity.selectedProducts.get(i).getPrice();
				price.setText("￥" + String.format("%.2f", money));
				wash_products.addView(view);
			}
		}
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	/**
	 * 选择地址
	 * 
	 * @param v
	 */
	@OnClick(R.id.has_address)
	private void selectAddress(View v) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		// Unlike addAddress, this also passes order_type "3" to the address screen.
		map.put("order_type", "3");
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	/**
	 * 添加地址
	 * 
	 * @param v
	 */
	@OnClick(R.id.no_address)
	private void addAddress(View v) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	/**
	 * 选择保存
	 * 
	 * @param v
	 */
	@OnClick(R.id.save)
	private void save(View v) {
		// saveMonth goes back from noSave's -1 to "not chosen", so submit asks for the months; the
		// total adds whatever saveMonthPrice holds: the last picked storage fee, or 0 after noSave.
		if (saveMonth == -1)
			saveMonth = -2;
		save_btn.setChecked(true);
		no_save_btn.setChecked(false);
		select_save_month.setVisibility(View.VISIBLE);
		no_save_hint.setVisibility(View.GONE);
		toatal_money.setText("￥"
				+ String.format("%.2f", totalMoney + saveMonthPrice));
	}

	/**
	 * 暂不保存
	 * 
	 * @param v
	 */
	@OnClick(R.id.no_save)
	private void noSave(View v) {
		save_btn.setChecked(false);
		no_save_btn.setChecked(true);
		select_save_month.setVisibility(View.GONE);
		// -1 passes the check in sumbitOrder, and changeOrderToJson then sends StorageMonth "0"
		// (-1 + 1).
		saveMonth = -1;
		no_save_hint.setVisibility(View.VISIBLE);
		// Clears the fee so the total shown falls back to the products-only amount.
		saveMonthPrice = 0;
		toatal_money.setText("￥"
				+ String.format("%.2f", totalMoney + saveMonthPrice));
	}

	/**
	 * 选择保存月份
	 * 
	 * @param v
	 */
	@OnClick(R.id.sumbit_select_save_month)
	private void selectSaveMonth(View v) {
		showSelectSaveMonthDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the shared flag is set, the shared address is shown and the flag cleared, so the
		// same address is not applied again on later resumes.
		if (SumbitPieceOrderActivity.isRefreshAdd) {
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
			SumbitPieceOrderActivity.isRefreshAdd = false;
		}
	}

	/**
	 * 选择送洗时间
	 * 
	 * @param v
	 */
	@OnClick(R.id.sumbit_select_get_order_time)
	private void selectDateTime(View v) {
		// Hands the current lists and indexes to the dialog; the callback stores the new indexes
		// and slot list so the next opening starts from this choice.
		showselectDateDialog(dates, times, false, true, dateIndex, timeIndex,
				new SelectDateDialog.GetSelectDateLister() {

					@Override
					public void selectResult(SelecetDate selectResult) {
						if (selectResult != null)
							selecetDate = selectResult;
						dateIndex = selectResult.getDateIndex();
						timeIndex = selectResult.getTimeIndex();
						times = selectResult.getTimes();
						setSelectDate(selecetDate);
						setSelectTime(selecetDate);
						time_action.setBackgroundResource(R.drawable.action_down);
					}
				});
		// The arrow points up while the dialog is open and is turned down again once a choice
		// comes back.
		time_action.setBackgroundResource(R.drawable.action_up);
	}

	/**
	 * 提交订单
	 * 
	 * @param v
	 */
	@OnClick(R.id.sumbit_order_btn)
	private void sumbitOrderBtn(View v) {
		sumbitOrder();
	}

	/**
	 * 设置选择日期
	 * 
	 * @param selectDate
	 */
	private void setSelectDate(SelecetDate selectDate) {
		try {
			select_date.setText(selectDate.getDate());
			// Only the very first date (loadCount 0) triggers a slot request here; later picks
			// take their slots from the dialog.
			if (loadCount < 1) {
				loadTimeData(selectDate.getDate().toString());
			}
			// The weekday text is looked up in dates by the selection's date index; any failure is
			// printed and leaves the old text in place.
			select_day.setText(""
					+ dates.get(selectDate.getDateIndex()).get("DayName"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置选择时间
	 * 
	 * @param selsectDate
	 */
	private void setSelectTime(SelecetDate selsectDate) {
		// Called after a slot reply, so it also ends the progress indicator.
		pdDismiss();
		select_time.setText(selsectDate.getTime());
	}

	/**
	 * 选择保存月份
	 */
	private void showSelectSaveMonthDialog() {
		// The dialog opens only after storage pricing has loaded; before that, or if parsing
		// failed, a click does nothing.
		if (saveMonthes != null && saveMonthes.size() > 0) {
			final SelectMonthDialog dialog = new SelectMonthDialog(this);
			dialog.show();
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Widens the dialog to the full display width.
			lp.width = display.getWidth();
			dialog.getWindow().setAttributes(lp);
			TextView cancel = (TextView) dialog.findViewById(R.id.cancle_dialog);
			TextView sure = (TextView) dialog.findViewById(R.id.sure_selected);
			final SelectMonthPicker monthPicker = (SelectMonthPicker) dialog
					.findViewById(R.id.month_picker);
			// Gives the picker the pricing map and the current saveMonth so it can show the
			// existing choice.
			monthPicker.getDate(saveMonthes, saveMonth);
			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The picked index becomes saveMonth; a cancel keeps the previous value.
					saveMonth = monthPicker.getSelectMonth();
					save_action.setBackgroundResource(R.drawable.action_down);
					setSaveMonthData();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					save_action.setBackgroundResource(R.drawable.action_down);
				}
			});

			save_action.setBackgroundResource(R.drawable.action_up);
		}
	}

	/**
	 * 设置保存时间和费用
	 */
	private void setSaveMonthData() {
		try {
			// Example: saveMonth 2 and StorageFee 10 show "存储3月", fee "30.00" and a return date
			// three months after the server's CurrentDateTime.
			save_time.setText("存储" + (saveMonth + 1) + "月");
			double money = Double.parseDouble("" + saveMonthes.get("StorageFee"));
			String fee = String.format("%.2f", money * (saveMonth + 1));
			save_money.setText("￥" + fee);
			// The fee is parsed back from its two-decimal text, so the amount added to the total
			// matches the fee shown.
			saveMonthPrice = Double.parseDouble(fee);
			String dateStr = DateUnit.addMonth(saveMonth + 1, "yyyy-MM-dd",""+saveMonthes.get("CurrentDateTime"));
			save_back_date.setText("预计" + dateStr+ "送回");
			toatal_money.setText("￥" + String.format("%.2f", totalMoney+saveMonthPrice));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * On success the nested ReturnObject string is parsed, its encrypted fields are decrypted and
	 * passed to the payment screen with PayType "1", and this screen is finished so Back does not
	 * return to it.
	 */
	private void parserSumbitOrder(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if ("true".equals(jsonObject.getString("IsSuccess"))) {
				JSONObject jb = new JSONObject(
						jsonObject.getString("ReturnObject"));
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("OrderID", AES.Decrypt(jb.getString("OrderID")));
				map.put("TypeID", AES.Decrypt(jb.getString("OrderCategoryID")));
				map.put("RealPrice", AES.Decrypt(jb.getString("RealPrice")));
				map.put("AvailableBalance", AES.Decrypt(jb.getString("AvailableBalance")));
				map.put("PayType", "1");
				IntentUtil.start_activity(SumbitCarLinerActivity.this,
						PayOrderActivity.class, map);
				finish();
			}else {
				// On failure the server's ReturnString is shown; a parse or decrypt exception is
				// only printed.
				showToast(jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
					e.printStackTrace();
				}
			}
			/*
			 * 提交订单
			 */
			private void sumbitOrder() {
				try {
					// Address is checked first, then the storage decision; the two storage
					// messages tell "save chosen but no months" apart from "nothing chosen".
					if (SumbitPieceOrderActivity.addressInfo != null
							&& SumbitPieceOrderActivity.addressInfo.size() > 0) {
						if (saveMonth != -2) {
							pdShowing();
							JSONObject jb = new JSONObject();				
							String url = UserData.getIp(this)
									+ HttpUrlUnit.getInstance(this).creat_PIECE_ORDER;
							jb.put("m_OrderCreate", changeOrderToJson());
							// The reply comes back to the handler as SUMBIT_SUC or SUMBIT_ERR,
							// which both end the progress indicator.
							HttpUtils.doPostByThread(url, SUMBIT_SUC, SUMBIT_ERR, handler, jb);
						} else {
							if (save_btn.isChecked()) {
								showToast("请选择储存时间");
							}else {
								showToast("请选择是否储存");
							}					
						}
					} else {
						showToast("您还没有没有地址信息哦");
					}
				} catch (Exception e) {
					// The progress indicator is closed here because an exception stops the post
					// from ever sending a reply.
					pdDismiss();
					showToast(R.string.load_err);
				}
			
		}
	/*
	 * 下单
	 */
	private JSONObject changeOrderToJson() throws JSONException {
		// Converts the 0-based index to a month count: 2 becomes 3 and -1 (no storage) becomes 0.
		int storageMonths = saveMonth+1;
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("AddressId", AES.Encrypt(""+SumbitPieceOrderActivity.addressInfo.get("AddressId")));
		// The pickup date is taken from the label text, not from selecetDate.
		jb.put("CollDate", AES.Encrypt(select_date.getText().toString()));
		jb.put("CollTimeGroupID", AES.Encrypt(selecetDate.getTimeId()));
		jb.put("CollTimeGroup", AES.Encrypt(selecetDate.getTime()));
		// Every scalar field is AES-encrypted, but the product list is sent as plain JSON.
		jb.put("m_OrderProCat", getProductList());
		jb.put("SourceID", AES.Encrypt("2"));
		jb.put("StorageMonth", AES.Encrypt(String.valueOf(storageMonths)));
		jb.put("OrderCategoryID", AES.Encrypt("3"));
		return jb;
	}
	/**
	 * 获取产品
	 * 
	 * @return JSONArray
	 * @throws JSONException
	 */
	private JSONArray getProductList() throws JSONException {
		JSONArray ja = new JSONArray();
		for (int i = 0; i < CarLinerActivity.selectedProducts.size(); i++) {
			if (CarLinerActivity.selectedProducts.get(i).getCount() > 0) {
				JSONObject jb = new JSONObject();
				jb.put("ProOrderCategoryCode",
						CarLinerActivity.selectedProducts.get(i).getCategoryID());
				jb.put("ItemCount",
						CarLinerActivity.selectedProducts.get(i).getCount());
				ja.put(jb);
			}
		}
		return ja;
	}
	private void parseCouponCountToJson(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			if ("true".equals(jb.getString("IsSuccess"))) {
				// ReturnObject must be a whole number as text; a bad value throws and is only
				// printed, leaving the hint unchanged.
				int couponCount = Integer.parseInt(jb.getString("ReturnObject"));
				if (couponCount > 0) {
					coupon_hint.setVisibility(View.VISIBLE);
					coupon_hint.setText("(您有" + couponCount + "张优惠券，提交订单后可选择使用）");
				}else {
					coupon_hint.setVisibility(View.GONE);
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//解析储存月数据
	private void paserSelectSaveMonth(String result) {
		try {
			// One map per storage offer; StorageFee is read here and again with CurrentDateTime in
			// setSaveMonthData. If parsing fails, saveMonthes stays null and the month dialog
			// never opens.
			saveMonthes = JsonUtils.jsonToNextMap(result);
			save_price_hint.setText("储存费￥" + saveMonthes.get("StorageFee")
					+ "/月");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取储存月数据
	 */
	private void loadSaveMonthData() {
		try {
			pdShowing();
			String url = UserData.getIp(this)
					+ HttpUrlUnit.getInstance(this).save_MONTH;
			// The reply comes back as GET_SAVE_MONTH_SUC, or ERR with a load-error toast.
			AsyncTaskUnit.getStringFormService(handler, url, GET_SAVE_MONTH_SUC,
					ERR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void paserDate(String result) {
		try {
			// Keeps the whole list for the dialog and the weekday lookup, and picks the first date
			// as the default.
			dates = JsonUtils.jsonToListMap(result);
			if (selecetDate == null)
				selecetDate = new SelecetDate();
			if (dates != null && dates.size() > 0) {
				selecetDate.setDate("" + dates.get(0).get("CollDate"));
				setSelectDate(selecetDate);
			}
		} catch (Exception e) {
			LogUtil.e(this, e.getMessage());
		}
	}

	private void paserTimeData(String result) {
		if (selecetDate == null)
			selecetDate = new SelecetDate();
		try {
			// Picks the first slot's name and id as the default; only the first non-empty reply
			// puts it on screen.
			times = JsonUtils.jsonToListMap(result);
			if (times != null && times.size() > 0) {
				selecetDate.setTime("" + times.get(0).get("TimeGroupName"));
				selecetDate.setTimeId("" + times.get(0).get("TimeGroupID"));
				if (loadCount == 0) {
					setSelectTime(selecetDate);
				}
				loadCount++;
			} else {
				// An empty slot list triggers another request for the first date, once.
				if (dates != null && dates.size() > 0 && emptyCount++ < 1)
					loadTimeData(dates.get(0).get("CollDate").toString());
			}
		} catch (Exception e) {
			LogUtil.e(this, e.getMessage());
		}
	}

	/**
	 * 获取时间段
	 * 
	 * @param date
	 */
	private void loadTimeData(String date) {
		pdShowing();
		// The URL ends with the date and then the city code, e.g. ".../2024-05-01/<city>" shape.
		String url = UserData.getIp(SumbitCarLinerActivity.this)
				+ HttpUrlUnit.getInstance(SumbitCarLinerActivity.this).time_SPAN
				+ date + "/" + UserData.getCityCode(this);
		AsyncTaskUnit.getStringFormService(handler, url, TIME_SUC, DATE_ERR);
	}

	/**
	 * 获取送日期数据
	 */
	private void loadDateData() {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).pick_DATA + "/1/"
				+ UserData.getCityCode(this);
		// Both this reply and the slot reply use DATE_ERR on failure, so no toast is shown for
		// either.
		AsyncTaskUnit.getStringFormService(handler, url, DATE_SUC, DATE_ERR);
	}

	private void paserAddressData(String result) {
		try {
			List<Map<String, Object>> addresses = JsonUtils.jsonToListMap(result);
			// Takes the first address in the reply; an empty list leaves the empty map set in
			// onCreate, so the add-address entry is shown.
			if (addresses != null && addresses.size() > 0) {
				SumbitPieceOrderActivity.addressInfo = JsonUtils.jsonToListMap(result).get(0);
			}
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAddressInformation(Map<String, Object> addressInfo) {
		pdDismiss();
		try {
			// Null or empty shows the add-address entry instead of the selected address.
			if (addressInfo == null || addressInfo.size() <= 0) {
				select_address.setVisibility(View.GONE);
				no_address.setVisibility(View.VISIBLE);
			} else {
				select_address.setVisibility(View.VISIBLE);
				no_address.setVisibility(View.GONE);
				// Address fields are stored encrypted and decrypted only for display; a missing
				// key throws, is printed, and may leave some fields filled and others not.
				name.setText(AES.Decrypt(addressInfo.get("ReceiveName")
						.toString()));
				moible.setText(AES.Decrypt(addressInfo.get("Mobile").toString()));
				// The full address is the decrypted PCAAddress followed directly by the decrypted
				// Address, with no separator.
				String fullAddress = AES.Decrypt(addressInfo.get("PCAAddress")
						.toString())
						+ AES.Decrypt(addressInfo.get("Address").toString());
				address_tv.setText(fullAddress);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取地址信息
	 */
	private void loadAddressData() {
		pdShowing();
		// The URL is made from the user code, the literal "DEFAULT/" segment and the city code.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).my_ADDR + userCode + "/"
				+ "DEFAULT/" + UserData.getCityCode(this);
		AsyncTaskUnit.getStringFormService(handler, url, GET_ADDRESS_SUC, ERR);
	}
	/**
	 * 获取可用优惠券数量
	 */
	private void sumbitGetCoupon() {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).get_Available_COUPON_COUNT;
		try {
			// If the request body cannot be built, the exception is only printed and no request is
			// sent.
			HttpUtils.doPostByThread(url, COUPON_SUC, ERR, handler, getJsonFromProduct());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 产品转换成json
	 * 
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getJsonFromProduct() throws JSONException {
		JSONObject jb = new JSONObject();
		JSONObject couponParams = new JSONObject();
		couponParams.put("UserCode", AES.Encrypt(userCode));
		couponParams.put("TypeID", AES.Encrypt("1"));
		// ProPrice is the products-only total as Java formats a Double, e.g. 58 becomes "58.0",
		// with no storage fee.
		couponParams.put("ProPrice", AES.Encrypt(""+totalMoney));
		couponParams.put("ProCount", AES.Encrypt(String.valueOf(productCount)));
		couponParams.put("ProOrderCategoryCodes", AES.Encrypt(getAllProductId()));
		jb.put("m_AvailableCouponPram", couponParams);
		return jb;
	}

	/**
	 * 获取所有产品id，以，分隔
	 * 
	 * @return string
	 */
	private String getAllProductId() {
		// Joins category ids of products with a count above zero, e.g. counts A=1, B=0, C=2 give
		// "A,C".
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < CarLinerActivity.selectedProducts.size(); i++) {
			if (CarLinerActivity.selectedProducts.get(i).getCount() > 0) {
				if (builder.length() > 0) {
					builder.append(",");
				}
				builder.append(CarLinerActivity.selectedProducts.get(i)
						.getCategoryID());
			}
		}
		return builder.toString();
	}

	/**
	 * Created on the UI thread, so every parser it calls runs there and may update views; each
	 * case first ends the progress indicator that its request started.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_ADDRESS_SUC:
				pdDismiss();
				paserAddressData("" + msg.obj);
				break;
			case COUPON_SUC:
				pdDismiss();
				parseCouponCountToJson(""+msg.obj);
				break;
				// 获取时间成功
			case TIME_SUC:
				pdDismiss();
				paserTimeData("" + msg.obj);
				break;
			// 获取日期成功
			case DATE_SUC:
				pdDismiss();
				paserDate("" + msg.obj);
				break;
			// 获取日期或时间段错误
			case DATE_ERR:
				pdDismiss();
				break;
			// 加载失败
			case ERR:
				pdDismiss();
				MyToast.showToast(SumbitCarLinerActivity.this, R.string.load_err);
				break;
			// 获取储存月信息
			case GET_SAVE_MONTH_SUC:
				pdDismiss();
				paserSelectSaveMonth(""+msg.obj);
				break;
				case SUMBIT_SUC:
				pdDismiss();
				parserSumbitOrder(""+msg.obj);
				break;
				// A failed submit only closes the progress indicator and shows no message.
				case SUMBIT_ERR:
				pdDismiss();
				break;
			default:
				break;
			}
		}
	};
}
