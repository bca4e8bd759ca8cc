/*
 * Shows the order-confirmation screen for a monthly service request, letting the user pick a
 * pick-up date, time slot and address, then posts the order. On create it starts two requests at
 * once, one for dates and one for the default address, and each reports back through the shared
 * handler and a listener. When the dates arrive, the first date is selected, which starts the slot
 * request. The chosen address lives in the static map on SumbitPieceOrderActivity, and onResume
 * reads it back after the address screen sets its flag. Submitting encrypts each field into a JSON
 * body and posts it, and the reply goes through the same handler.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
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
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmingOrderctivity extends BaseActivity {
	/**
	 * These codes are passed to the request helpers as message what values and handleMessage
	 * switches on them, so they must stay distinct.
	 */
	private final int DATE_SUC = 0;
	private final int TIME_SUC = 1;
	private final int DATE_ERR = 98;
	private final int SUMBIT_SUC = 2;
	private final int SUMBIT_ERR = 99;
	private final int ADD_SUC = 3;

	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.right_text)
	private TextView right_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.comfirming_add_address)
	private RelativeLayout add_address;
	@ViewInject(R.id.comfirming_select_address)
	private RelativeLayout select_address;
	@ViewInject(R.id.comfirming_select_get_order_time)
	private LinearLayout select_date_time;
	@ViewInject(R.id.comfirming_order_day)
	private TextView select_day;
	@ViewInject(R.id.comfirming_order_action)
	private TextView select_action;
	@ViewInject(R.id.comfirming_order_date)
	private TextView select_date;
	@ViewInject(R.id.comfirming_order_slot)
	private TextView select_time;
	@ViewInject(R.id.comfirming_order_btn)
	private Button sumbitBtn;

	@ViewInject(R.id.comfirming_order_name)
	private TextView name;
	@ViewInject(R.id.comfirming_order_mobile)
	private TextView moible;
	@ViewInject(R.id.address_detail)
	private TextView address_tv;

	private String userCode;
	/**
	 * Both lists hold server rows as maps: dates use the CollDate and DayName keys, and times use
	 * TimeGroupName and TimeGroupID.
	 */
	private List<Map<String, Object>> dates;
	private List<Map<String, Object>> times;
	/**
	 * Read from the "m_order_id" extra, and used both in the dates URL and as MOrderID in the
	 * submit body.
	 */
	private String mOrderId;

	/**
	 * Holds the current choice. It is created lazily by whichever list listener runs first, and it
	 * must be non-null before submitting.
	 */
	private SelecetDate selecetDate = null;
	/**
	 * Counts the non-empty slot lists received. Once it reaches 1, setSelectDate stops requesting
	 * slots and the slot label is no longer overwritten by later slot replies.
	 */
	private int loadCount = 0;
	/** Counts slot requests made again after an empty slot list; only one is made. */
	private int emptyCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirming_order);
		// Injection must come before setViewAttribule, because the view fields stay null until it
		// runs.
		ViewUtils.inject(this);
		userCode = UserData.getUserCode(this);
		mOrderId = getIntent().getStringExtra("m_order_id");
		setViewAttribule();
		loadDateData();
		loadAddressData();
	}

	@Override
	protected void onResume() {
		// Runs on every return to the screen, including the one right after onCreate, when the
		// flag was just cleared.
		refreshAddressInfo();
		super.onResume();
	}

	private void setViewAttribule() {
		// Resets the shared address state so that no address left over from another screen is
		// submitted, because sumbitCallService only checks this map's size.
		SumbitPieceOrderActivity.addressInfo = new HashMap<String, Object>();
		SumbitPieceOrderActivity.isRefreshAdd = false;
		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);
		right_text.setBackgroundResource(R.drawable.btn_right);
		title.setText("确认召唤");
	}

	/**
	 * These are handed back to the dialog so that it reopens on the previous choice.
	 */
	private int dateIndex = 0;
	private int timeIndex = 0;

	private void refreshAddressInfo() {
		if (SumbitPieceOrderActivity.isRefreshAdd) {
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
		}
		SumbitPieceOrderActivity.isRefreshAdd = false;
	}

	@OnClick(R.id.back_text)
	private void back(View view) {
		this.finish();
	}

	@OnClick(R.id.comfirming_select_address)
	private void selectAddress(View view) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		map.put("order_type", "2");
		// Both address rows open the same screen with the same extras.
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	@OnClick(R.id.comfirming_add_address)
	private void addAddress(View view) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("select_add", "by_order");
		map.put("order_type", "2");
		IntentUtil.start_activity(this, MyAddressActivity.class, map);
	}

	@OnClick(R.id.comfirming_order_day)
	private void selectDate(View view) {
		// Unlike selectTime, this callback also adopts the dialog's slot list, because slots are
		// not reloaded after the first load.
		showselectDateDialog(dates, times, false, true, dateIndex, timeIndex,
				new SelectDateDialog.GetSelectDateLister() {
					@Override
					public void selectResult(SelecetDate date) {
						selecetDate = date;
						dateIndex = date.getDateIndex();
						timeIndex = date.getTimeIndex();
						times = date.getTimes();
						setSelectDate(selecetDate);
						setSelectTime(selecetDate);
						select_action.setBackgroundResource(R.drawable.action_down);
					}
				});
		// The arrow flips up while the dialog is open, and the callback flips it down only when a
		// choice is made.
		select_action.setBackgroundResource(R.drawable.action_up);
	}

	@OnClick(R.id.comfirming_order_slot)
	private void selectTime(View view) {
		showselectDateDialog(dates, times, false, true, dateIndex, timeIndex,
				new SelectDateDialog.GetSelectDateLister() {
					@Override
					public void selectResult(SelecetDate date) {
						selecetDate = date;
						dateIndex = date.getDateIndex();
						timeIndex = date.getTimeIndex();
						setSelectDate(selecetDate);
						setSelectTime(selecetDate);
					}
				});
	}

	@OnClick(R.id.comfirming_order_btn)
	private void sumbitService(View view) {
		sumbitCallService();
	}

	private void sumbitMonthServiceResult(String result) {
		try {
			JSONObject jb = new JSONObject(result);
			// getString turns a JSON boolean true into "true", so either form counts as success.
			if ("true".equals(jb.getString("IsSuccess"))) {
				showMyDialog("提示", "您的按月洗服务已经召唤成功", "知道了", "知道了", false,
						new MyDialogOnClickLister() {

							@Override
							public void rightOnclick() {
								myDialog.dismiss();
								ConfirmingOrderctivity.this.finish();
							}

							@Override
							public void leftOnclick() {
								myDialog.dismiss();
								ConfirmingOrderctivity.this.finish();
							}
						});
			} else {
				pdDismiss();
				MyToast.showToast(this, jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sumbitCallService() {
		pdShowing();
		// With no address loaded or chosen, the map is the empty one from setViewAttribule, so
		// only the toast is shown and no request is sent.
		if (SumbitPieceOrderActivity.addressInfo == null
				|| SumbitPieceOrderActivity.addressInfo.size() <= 0) {
			pdDismiss();
			showToast("您还没有没有地址信息哦");
		} else {
			try {
				String url = UserData.getIp(this)
						+ HttpUrlUnit.getInstance(this).sumbit_MONTH_ORDER;
				HttpUtils.doPostByThread(url, SUMBIT_SUC, SUMBIT_ERR, handler,
						getJsonFromMOnthOrderInfo());
			} catch (Exception e) {
				e.printStackTrace();
				pdDismiss();
				MyToast.showToast(this, R.string.load_err);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DATE_SUC:
				pdDismiss();
				break;
			case TIME_SUC:
				pdDismiss();
				break;
			case ADD_SUC:
				pdDismiss();
				break;
			// This error code is shared by the date, slot and address loads, which send it without
			// a message text.
			case DATE_ERR:
				pdDismiss();
				MyToast.showToast(ConfirmingOrderctivity.this,
						R.string.load_err);
				break;
			case SUMBIT_SUC:
				pdDismiss();
				// msg.obj holds the response body, and it is parsed on the main thread.
				sumbitMonthServiceResult(msg.obj.toString());
				break;
			case SUMBIT_ERR:
				pdDismiss();
				MyToast.showToast(ConfirmingOrderctivity.this, R.string.load_err);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each field is encrypted separately and wrapped under m_OrderCreate. If selecetDate is still
	 * null, the exception is caught in sumbitCallService, nothing is posted and the load error is
	 * shown.
	 */
	private JSONObject getJsonFromMOnthOrderInfo() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONObject jb = new JSONObject();
		jb.put("MOrderID", AES.Encrypt(mOrderId));
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("AddressId",
				AES.Encrypt(""
						+ SumbitPieceOrderActivity.addressInfo.get("AddressId")));
		// The date is read from the label text rather than from selecetDate, so both must agree.
		jb.put("CollDate", AES.Encrypt(select_date.getText().toString()));
		// The slot ID and name come from either the first loaded slot or the dialog's choice.
		jb.put("CollTimeGroupID", AES.Encrypt(selecetDate.getTimeId()));
		jb.put("CollTimeGroup", AES.Encrypt(selecetDate.getTime()));
		jb.put("SourceID", AES.Encrypt("2"));
		jsonObject.put("m_OrderCreate", jb);
		return jsonObject;
	}

	private void setSelectDate(SelecetDate selecetDate) {
		try {
			if (dates != null && dates.size() > 0) {
				select_date.setText(selecetDate.getDate());
				// Slots are only requested while loadCount is still 0.
				if (loadCount < 1) {
					loadTimeData(selecetDate.getDate());
				}
				// The index comes from selecetDate, so an index that is out of range for dates is
				// caught below, leaving the day label unchanged.
				select_day.setText("" + dates.get(selecetDate.getDateIndex()).get("DayName"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSelectTime(SelecetDate selecetDate) {
		// An empty slot list leaves the previous label in place.
		if (times != null && times.size() > 0) {
			select_time.setText(selecetDate.getTime());
		}
	}

	private void loadDateData() {
		pdShowing();
		// The URL is built as the server IP, the pick-up path, then "/", the order ID, "/" and the
		// city code.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).pick_DATA + "/" + mOrderId
				+ "/" + UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, DATE_SUC,
				DATE_ERR, loadDateLister);
	}

	private void loadTimeData(String date) {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).time_SPAN + "/" + date + "/"
				+ UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, TIME_SUC,
				DATE_ERR, loadTimeLister);
	}

	private AsyncTaskListener loadDateLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String result) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			dates = result;
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			if (dates != null && dates.size() > 0) {
				// This defaults to the first date, and setSelectDate then starts the first slot
				// request.
				selecetDate.setDate("" + dates.get(0).get("CollDate"));
				setSelectDate(selecetDate);
			}
		}
	};

	private AsyncTaskListener loadTimeLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String result) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			times = result;
			if (times != null && times.size() > 0) {
				selecetDate.setTime("" + times.get(0).get("TimeGroupName"));
				selecetDate.setTimeId("" + times.get(0).get("TimeGroupID"));
				// Only the first non-empty list writes the label, so later replies update
				// selecetDate without updating the view.
				if (loadCount == 0) {
					setSelectTime(selecetDate);
				}
				loadCount++;
			} else if (dates != null && dates.size() > 0 && emptyCount++ < 1) {
				// no time slots returned: request them again for the first date, once
				loadTimeData(dates.get(0).get("CollDate").toString());
			}
		}
	};

	private void loadAddressData() {
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).my_ADDR + userCode + "/"
				+ "DEFAULT" + "/" + UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, ADD_SUC,
				DATE_ERR, addressLister);
	}

	private AsyncTaskListener addressLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String result) {

		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			if (result != null && result.size() > 0) {
				// Only the first returned address is kept. With no result, the map stays as it
				// was, so an empty map shows the add-address row.
				SumbitPieceOrderActivity.addressInfo = result.get(0);
			}
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
		}
	};

	private void setAddressInformation(Map<String, Object> map) {
		try {
			// The progress indicator is also dismissed here, because this method is reached from
			// onResume as well as from the address listener.
			pdDismiss();
			if (map != null && map.size() > 0) {
				select_address.setVisibility(View.VISIBLE);
				add_address.setVisibility(View.GONE);
				// Stored fields are encrypted and decrypted only for display. A missing key
				// throws, is caught below, and leaves the remaining views unset.
				name.setText(AES.Decrypt(map.get("ReceiveName")
						.toString()));
				moible.setText(AES.Decrypt(map.get("Mobile").toString()));
				String fullAddress = AES.Decrypt(map.get("PCAAddress").toString())
						+ AES.Decrypt(map.get("Address").toString());
				address_tv.setText(fullAddress);
			} else {
				select_address.setVisibility(View.GONE);
				add_address.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
