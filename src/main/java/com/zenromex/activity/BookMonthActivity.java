/*
 * Shows a user's monthly washing plan and lets them book a pickup against one of its services.
 * onCreate parses the order JSON passed in the intent into a gallery of details, a radio list of
 * services and a remaining count, then fetches pickup dates, the first date's time slots and the
 * default address. The call button opens a dialog whose views are rebound on every show and filled
 * from selecetDate and the address map shared through static fields of SumbitPieceOrderActivity.
 * Submitting posts an AES-encrypted order; on success the plan is fetched again and re-parsed, and
 * a summary dialog offers another booking. Network results arrive through handler codes and
 * AsyncTaskListener callbacks, and pull-down refresh reuses the same fetches with isRefresh set.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemSelected;
import com.zenromex.adapter.GalleryAdapter;
import com.zenromex.dialog.MonthSerViceDialog;
import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包月界面
 */
public class BookMonthActivity extends BaseActivity implements PullDownScrollView.RefreshListener {

	@ViewInject(R.id.month_order_list)
	private LinearLayout monthLists;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.right_text)
	private TextView right_text;

	@ViewInject(R.id.month_rule)
	private LinearLayout rule;

	@ViewInject(R.id.month_sumbit_order)
	private Button call_service;

	@ViewInject(R.id.refresh_root)
	private PullDownScrollView mPullDownScrollView;

	@ViewInject(R.id.gallery1)
	private Gallery gallery;

	@ViewInject(R.id.month_valence)
	private LinearLayout valence;

	/**
	 * Recreated by each showDialog call; sumbitResultCompare dismisses whichever instance is
	 * current.
	 */
	private MonthSerViceDialog dialog;
	/**
	 * Views looked up inside the dialog; they stay null until showDialog first runs, and
	 * addressLister checks name for that.
	 */
	private Button sumbit_order, update_address;
	private TextView count, name, mobile, address, time_choose, date_choose,
			action;
	private RelativeLayout no_address;
	private LinearLayout has_address;

	private GalleryAdapter adapter;// 顶部相册列表适配器

	/**
	 * serviceID and surplusDays come from the list entry whose TypeID is "1" (serviceID also from
	 * a tapped row); refreshDate is the time shown in the pull-down header as the last refresh.
	 */
	private String userCode, orderData, serviceID, refreshDate, surplusDays;
	/**
	 * Message codes for handler: the success/error pairs are passed to the HTTP helpers, and
	 * DATE_ERR, which comes with no text when offline, shows the load error.
	 */
	private final int MONTH_SERVICE_SUC = 4;
	private final int DATE_SUC = 0;
	private final int TIME_SUC = 1;
	private final int DATE_ERR = 98;
	private final int SUMBIT_SUC = 2;
	private final int SUMBIT_ERR = 99;
	private final int ADD_SUC = 3;
	/**
	 * serviceCount is the plan's OrderCount, set to -1 when a non-refresh fetch fails; selectIndex
	 * indexes monthServices and the parallel btns and tvs lists.
	 */
	private int serviceCount = 0, selectIndex = 0;
	private LayoutInflater inflater;
	private List<Map<String, Object>> useredServices, monthServices;
	private List<RadioButton> btns;
	private List<TextView> tvs;
	/**
	 * True from a pull-down until a successful submit clears it; it suppresses progress dialogs
	 * and steers the handler and the service fetch callback.
	 */
	private boolean isRefresh = false;
	/**
	 * Counts loadAddressData calls so only the first shows the progress dialog.
	 */
	private int loadDateCount = 0;
	/**
	 * Empty time-slot replies seen so far; it is never reset, so only one retry happens in the
	 * activity's lifetime.
	 */
	private int emptyTimeCount = 0;
	/**
	 * Current pickup choice: filled with the first date and slot by the load callbacks and
	 * replaced by the picker's result.
	 */
	private SelecetDate selecetDate = null;
	private List<Map<String, Object>> dates, times;
	/**
	 * Last picked positions, passed back to the picker so it opens on them.
	 */
	private int dateIndex = 0, timeIndex = 0;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The three plain success codes only close the progress dialog; their data reaches the
			// listeners given to AsyncTaskUnit.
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
			case SUMBIT_SUC:
				pdDismiss();
				// msg.obj carries the reply text of the order POST.
				sumbitMonthServiceResult(msg.obj.toString());
				break;
			case SUMBIT_ERR:
				pdDismiss();
				// a failed pull-down reload closes the header too, with the last good refresh time
				if (isRefresh)
					mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				showToast(R.string.load_err);
				break;
			case MONTH_SERVICE_SUC:
				// After a pull-down the header is closed; otherwise this fetch followed a
				// successful submit, so the result summary is shown.
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: "
							+ refreshDate);
				} else {
					sumbitResultCompare();
				}
				// Stamped after finishRefresh, so the header shows the previous fetch's time and
				// the next refresh shows this one.
				refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				break;
			case DATE_ERR:
				pdDismiss();
				showToast(R.string.load_err);
				break;
			// 5 is the code handed to GalleryAdapter in initTopGallery; on it the current order
			// id, count and remaining days go to ConfirmingSendOnActivity.
			case 5:
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("m_order_id", serviceID);
				map.put("m_order_count", serviceCount);
				map.put("m_surplus_day", surplusDays);
				IntentUtil.start_activity(BookMonthActivity.this,
						ConfirmingSendOnActivity.class, map);
				break;
			default:
				break;
			}
		}
	};

	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booth_month_washing);
		userCode = UserData.getUserCode(this);
		// Injection needs the layout set above so the @ViewInject views resolve.
		ViewUtils.inject(this);

		orderData = getIntent().getStringExtra("order_data");// 接收传入的包月订单数据
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		setViewAttiblue();
		// parseOrderData sets serviceID, which loadDateData puts in its URL, so this order
		// matters.
		parseOrderData(orderData);
		loadDateData();
		loadAddressData();
	}

	/**
	 * 确保从地址管理页面返回时能够刷新地址信息
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refreshAddressInfo();
	}

	/**
	 * 设置地址信息
	 */
	private void refreshAddressInfo() {
		// isRefreshAdd and addressInfo are static fields shared with other screens; the flag is
		// consumed here and cleared even when it was already false.
		if (SumbitPieceOrderActivity.isRefreshAdd) {
			setAddressInformation(SumbitPieceOrderActivity.addressInfo);
		}
		SumbitPieceOrderActivity.isRefreshAdd = false;
	}

	private void setViewAttiblue() {
		// Start from an empty shared address map so no earlier address shows; addressLister
		// replaces it with the default address.
		SumbitPieceOrderActivity.addressInfo = new HashMap<String, Object>();
		SumbitPieceOrderActivity.isRefreshAdd = false;
		inflater = LayoutInflater.from(this);

		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("召唤服务");
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "
				+ DateUnit.getCurrentTime("yyyy-MM-dd HH:mm"));
	}

	// 相册翻动回调
	@OnItemSelected(R.id.gallery1)
	private void gallerySelected(AdapterView<?> parent, View view, int pos,
			long id) {
		adapter.setSelectItem(pos);
	}

	private void initTopGallery() {
		adapter = new GalleryAdapter(this, useredServices, handler, 5);
		gallery.setAdapter(adapter);
		// Select the last detail; with an empty list size()-1 is -1, so position 0 is used
		// instead.
		if (useredServices.size() - 1 < 0) {
			gallery.setSelection(0);
		} else {
			gallery.setSelection(useredServices.size() - 1);
		}
	}

	private void initOrderData() {
		// btns and tvs are rebuilt with the rows so index i in each matches monthServices index i,
		// which setSelectedAndChangeBg relies on.
		btns = new ArrayList<RadioButton>();
		tvs = new ArrayList<TextView>();
		monthLists.removeAllViews();
		for (int i = 0; i < monthServices.size(); i++) {
			View view = inflater.inflate(R.layout.month_item, null);
			initItemView(view, monthServices.get(i), i);
			monthLists.addView(view);
		}
	}

	private void initItemView(View view, Map<String, Object> data, int pos) {
		// selectIndex is reset at the first item and set only by an entry whose TypeID is "1".
		if (pos == 0)
			selectIndex = 0;
		LinearLayout item_layout = (LinearLayout) view
				.findViewById(R.id.month_order_item);
		RadioButton r_btn = (RadioButton) view
				.findViewById(R.id.month_order_item_check);
		TextView text = (TextView) view.findViewById(R.id.month_order_item_text);
		// Appending "" turns any value, including a missing one, into text before comparing.
		if ("1".equals(data.get("TypeID") + "")) {
			selectIndex = pos;
			r_btn.setChecked(true);
			text.setTextColor(getResources().getColor(R.color.tobar_bg));
			// OrderCount is parsed as an int here, so a non-numeric value throws into
			// parseOrderData's catch.
			text.setText("自购\t" + "第"
					+ StringUtil.getChinaIndex(Integer.parseInt(data
							.get("OrderCount") + "")) + "次服务"
					+ "（剩余" + data.get("RemainderDays") + "天）");
			// Only a TypeID "1" row sets serviceID and surplusDays; with several such rows the
			// last one wins.
			serviceID = data.get("MOrderID") + "";
			surplusDays = data.get("RemainderDays") + "";
		} else {
			text.setTextColor(getResources()
					.getColor(R.color.text_6B6B6B));
			r_btn.setChecked(false);
			text.setText("获赠\t" + "包月洗服务"
					+ "（剩余" + data.get("RemainderDays") + "天）");

		}
		btns.add(r_btn);
		tvs.add(text);
		
		// Both the row and its radio button route to setSelectedAndChangeBg, so a tap on either
		// selects the row.
		serviceItemLister(item_layout, r_btn, pos);
		RadioButtonChangeLiser(r_btn,pos);
	}

	// 用于选着发生变化的
	private void RadioButtonChangeLiser(final RadioButton r_btn, final int pos) {
		r_btn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				setSelectedAndChangeBg(r_btn, pos);
			}
		});

	}
	// 处理服务项目的选择点击事件
	private void serviceItemLister(LinearLayout layout,
			final RadioButton r_btn, final int pos) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectedAndChangeBg(r_btn, pos);
			}
		});
	}
	
	
	// 准备设置选中的和改变背景
	private void setSelectedAndChangeBg(RadioButton r_btn, int pos) {
		// Matches the tapped button by identity, checks it and unchecks all others, recolouring
		// the parallel tvs entries.
		for (int i = 0; i < btns.size(); i++) {
			if (r_btn == btns.get(i)) {
				selectIndex = i;
				r_btn.setChecked(true);
				tvs.get(i).setTextColor(
						getResources().getColor(R.color.tobar_bg));
			} else {
				btns.get(i).setChecked(false);
				tvs.get(i).setTextColor(
						getResources().getColor(R.color.text_6B6B6B));
			}
			// Every pass sets selectIndex to pos, so after the loop it equals pos whatever was
			// written at the match; serviceID follows pos, while surplusDays keeps the TypeID "1"
			// value.
			selectIndex = pos;
			serviceID = monthServices.get(pos).get("MOrderID") + "";
		}
	}

	// 返回
	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	// 包月价格
	@OnClick(R.id.month_valence)
	private void monthValence(View v) {
		IntentUtil.start_activity(this, ServiceValanceActivity.class);
	}

	// 包月转赠
	@OnClick(R.id.right_text)
	private void sendOn(View v) {
		// Only a self-bought (TypeID "1") entry can be passed on; gifted entries show a toast
		// instead.
		if ("1".equals(monthServices.get(selectIndex).get("TypeID") + "")) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("m_order_id", serviceID);
			map.put("m_order_count", serviceCount);
			map.put("m_surplus_day", surplusDays);
			IntentUtil.start_activity(this, SendOnActivity.class, map);
		} else {
			showToast("获赠的包月洗服务部可以再转赠");
		}

	}

	// 包月洗服务规则
	@OnClick(R.id.month_rule)
	private void rule(View v) {
		IntentUtil.start_activity(this, ServiceRuleActivity.class);
	}

	// 呼叫服务
	@OnClick(R.id.month_sumbit_order)
	private void callSeverice(View v) {
		// Example: serviceCount 0 with one service passes the first test; serviceCount -1 with one
		// service gives size()-1 = 0 and shows the used-up toast.
		if (serviceCount >= 0 || monthServices.size() - 1 > 0) {
			showDialog();
		} else {
			showToast("您的服务已经全部用完");
		}
	}

	// 解析开始的服务数据
	private void parseOrderData(String orderData) {
		JSONObject jb;
		try {
			// Fields are assigned in turn, so a parse error after the lists leaves them replaced
			// while later fields and views keep old values; the exception is only printed.
			jb = new JSONObject(orderData);
			useredServices = getUseredMonthServices(jb
					.getString("m_OrderMonthDetail"));
			monthServices = getMonthServices(jb
					.getString("m_OrderMonthService"));
			serviceCount = Integer.parseInt(jb.getString("OrderCount"));
			// Gallery and service list are built only after all three values parse.
			initTopGallery();
			initOrderData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 解析包月服务明细数据
	private List<Map<String, Object>> getUseredMonthServices(String json) throws Exception {
		List<Map<String, Object>> useredServices = new ArrayList<Map<String, Object>>();
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			// Each element is turned back into text and converted to a map by JsonUtils; an empty
			// array yields an empty list.
			Map<String, Object> map = JsonUtils.getDataMap(ja.get(i) + "");
			useredServices.add(map);
		}
		return useredServices;
	}

	// 获取已经开通包月项目
	private List<Map<String, Object>> getMonthServices(String json) throws Exception {
		List<Map<String, Object>> monthServices = new ArrayList<Map<String, Object>>();
		JSONArray ja = new JSONArray(json);
		for (int i = 0; i < ja.length(); i++) {
			// Same conversion as getUseredMonthServices, for the list of services shown as radio
			// rows.
			Map<String, Object> map = JsonUtils.getDataMap(ja.get(i) + "");
			monthServices.add(map);
		}
		return monthServices;
	}

	// 呼叫服务后的提交结果比较
	private void sumbitResultCompare() {
		int count_m = 0, count_g = 0;
		// count_m is 6 minus OrderCount when OrderCount is 1 to 6, e.g. 4 gives 2; 0, -1 or 7 give
		// 0.
		if (serviceCount > 0 && serviceCount <= 6) {
			count_m = 6 - serviceCount;
		} else {
			count_m = 0;
		}

		// count_g treats every entry but one as gifted: 3 entries give 2, while 0 or 1 entries
		// give 0.
		if (monthServices.size() > 0) {
			count_g = monthServices.size() - 1;
		} else {
			count_g = 0;
		}

		String msg = "召唤成功，您还剩余" + count_m + "次召唤服务，" + count_g + "次获赠服务";
		// Closes the booking dialog before the summary opens, so showDialog must have run earlier.
		dialog.dismiss();
		showMyDialog("提示", msg, "知道了", "继续召唤", true,
				new MyDialogOnClickLister() {

					@Override
					public void rightOnclick() {
						myDialog.dismiss();
						// Booking again needs serviceCount 1 to 5 or more than one service;
						// otherwise the screen is replaced by BookMonthBNoOrderWashing with
						// order_data "NULL".
						if ((serviceCount < 6 && serviceCount > 0)
								|| monthServices.size() - 1 > 0) {
							showDialog();
						} else {
							myDialog.dismiss();
							showToast("您的服务已经全部用完");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("order_data", "NULL");
							IntentUtil.start_activity(BookMonthActivity.this,
									BookMonthBNoOrderWashing.class, map);
							finish();
						}
					}

					@Override
					public void leftOnclick() {
						myDialog.dismiss();

					}
				});
	}

	// 召唤确认结果处理
	private void sumbitMonthServiceResult(String result) {
		JSONObject jb = null;
		try {
			jb = new JSONObject(result);
			// IsSuccess is compared as text; success clears isRefresh so the MONTH_SERVICE_SUC
			// branch shows the summary instead of closing the pull-down header.
			if ("true".equals(jb.getString("IsSuccess"))) {
				isRefresh = false;
				getMonthServiceData();
			} else {
				// On failure the server's ReturnString is shown as the toast.
				showToast(jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 呼叫服务
	private void showDialog() {
		// A fresh dialog each time; the view fields below are rebound to it, so they always point
		// at the newest dialog.
		dialog = new MonthSerViceDialog(this);
		dialog.show();
		dialog.setCancelable(false);
		count = (TextView) dialog.findViewById(R.id.month_sevice_count);
		name = (TextView) dialog.findViewById(R.id.month_recive_name);
		mobile = (TextView) dialog.findViewById(R.id.month_recive_mobile);
		address = (TextView) dialog.findViewById(R.id.month_recive_address);
		Button cancel = (Button) dialog.findViewById(R.id.month_dialog_cancel);
		cancel.setOnClickListener(dialogCancelLister);
		update_address = (Button) dialog.findViewById(R.id.update_address);
		update_address.setOnClickListener(UpdateAddressLister);
		sumbit_order = (Button) dialog.findViewById(R.id.sumbit_order);
		sumbit_order.setOnClickListener(callSevericeLister);
		date_choose = (TextView) dialog.findViewById(R.id.month_get_date);
		time_choose = (TextView) dialog.findViewById(R.id.month_get_date_slot);
		action = (TextView) dialog.findViewById(R.id.sumbit_order_action);
		has_address = (LinearLayout) dialog
				.findViewById(R.id.month_has_address);
		no_address = (RelativeLayout) dialog.findViewById(R.id.month_add_hint);

		// 设置有地址无地址切换的
		no_address.setOnClickListener(UpdateAddressLister);

		date_choose.setOnClickListener(selectDateLister);
		time_choose.setOnClickListener(selectTimeLister);
		// 根据不同情况来显示不同的情况
		if (checkUseredTyp()) {
			count.setText("包月洗_"
					+ "第"
					+ StringUtil.getChinaIndex(serviceCount) + "次");
		} else {
			count.setText("包月洗_" + "获赠服务");
		}

		// Fill the dialog from the choice and address already loaded; both setters skip a null
		// selecetDate, and an empty address map shows the add-address hint.
		setSelectDate(selecetDate);
		setSelectTime(selecetDate);
		setAddressInformation(SumbitPieceOrderActivity.addressInfo);

	}

	// 判断是自购还是获赠
	private boolean checkUseredTyp() {
		// Reads the entry at selectIndex, so monthServices must not be empty.
		if ("1".equals(monthServices.get(selectIndex).get("TypeID") + "")) {
			return true;
		} else {
			return false;
		}
	}

	private View.OnClickListener selectDateLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the picker on the current dates, slots and positions; a pick replaces
			// selecetDate and the slot list, and both text fields are refreshed.
			showselectDateDialog(dates, times, false, true, dateIndex,
					timeIndex, new SelectDateDialog.GetSelectDateLister() {

						@Override
						public void selectResult(SelecetDate date) {
							selecetDate = date;
							dateIndex = date.getDateIndex();
							timeIndex = date.getTimeIndex();
							times = date.getTimes();
							setSelectDate(selecetDate);
							setSelectTime(selecetDate);
							action.setBackgroundResource(R.drawable.action_down);
						}

					});
			// The arrow shows the up image once the picker opens and is set down by the selection
			// callback.
			action.setBackgroundResource(R.drawable.action_up);
		}
	};

	private View.OnClickListener callSevericeLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sumbitCallService();
		}
	};

	private View.OnClickListener UpdateAddressLister = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both branches open MyAddressActivity with the same extras; on return onResume
			// applies an address only if isRefreshAdd was set.
			if (address != null
					&& SumbitPieceOrderActivity.addressInfo.size() > 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("select_add", "by_order");
				map.put("order_type", "2");
				IntentUtil.start_activity(BookMonthActivity.this,
						MyAddressActivity.class, map);
			} else {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("select_add", "by_order");
				map.put("order_type", "2");
				IntentUtil.start_activity(BookMonthActivity.this,
						MyAddressActivity.class, map);
			}
		}
	};

	private View.OnClickListener dialogCancelLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
	};

	private View.OnClickListener selectTimeLister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showselectDateDialog(dates, times, false, true, dateIndex,
					timeIndex, new SelectDateDialog.GetSelectDateLister() {

						@Override
						public void selectResult(SelecetDate date) {
							// Unlike the date listener this keeps times as is and leaves the
							// action arrow unchanged.
							dateIndex = date.getDateIndex();
							timeIndex = date.getTimeIndex();
							selecetDate = date;
							setSelectDate(selecetDate);
							setSelectTime(selecetDate);
						}

					});
		}
	};

	/**
	 * 提交召唤服务
	 */
	private void sumbitCallService() {
		// Checks in order: count at most 6, then a non-empty shared address map; only then is the
		// progress dialog shown and the POST started.
		if (serviceCount <= 6) {
			if (SumbitPieceOrderActivity.addressInfo != null
					&& SumbitPieceOrderActivity.addressInfo.size() > 0) {
				pdShowing();
				try {
					String url = UserData.getIp(this)
							+ HttpUrlUnit.getInstance(this).sumbit_MONTH_ORDER;
					// The reply comes back to handler as SUMBIT_SUC, with the reply text in obj,
					// or as SUMBIT_ERR.
					HttpUtils.doPostByThread(url, SUMBIT_SUC, SUMBIT_ERR,
							handler, getJsonFromMOnthOrderInfo());
				} catch (Exception e) {
					// Any exception while building the body, such as a null selecetDate when no
					// date reply arrived, lands here and closes the progress dialog.
					e.printStackTrace();
					pdDismiss();
					showToast(R.string.load_err);
				}
			} else {
				showToast("您还没有没有地址信息哦");
			}
		} else {
			showToast("您的6次服务已经用完了哦");
		}
	}

	/**
	 * 准备召唤服务的JSON数据
	 */
	private JSONObject getJsonFromMOnthOrderInfo() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONObject jb = new JSONObject();
		// Every value is AES-encrypted text; MOrderID is read from the row at selectIndex, not
		// from serviceID.
		jb.put("MOrderID",
				AES.Encrypt(monthServices.get(selectIndex).get("MOrderID") + ""));
		jb.put("UserCode", AES.Encrypt(userCode));
		jb.put("AddressId",
				AES.Encrypt(SumbitPieceOrderActivity.addressInfo.get("AddressId")
						+ ""));
		// CollDate is the dialog's date text, so the request uses whatever setSelectDate last
		// wrote there.
		jb.put("CollDate", AES.Encrypt(date_choose.getText().toString()));
		jb.put("CollTimeGroupID", AES.Encrypt(selecetDate.getTimeId()));
		jb.put("CollTimeGroup", AES.Encrypt(selecetDate.getTime()));
		jsonObject.put("m_OrderCreate", jb);
		jb.put("SourceID", AES.Encrypt("2"));
		return jsonObject;
	}

	// 设置日期
	private void setSelectDate(SelecetDate selectDate) {
		if (selectDate != null) {
			try {
				date_choose.setText(selectDate.getDate());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 设置时间
	private void setSelectTime(SelecetDate selectDate) {
		if (selectDate != null) {
			time_choose.setText(selectDate.getTime());
		}
	}

	/**
	 * 加载日期数据
	 */
	private void loadDateData() {
		// Pull-down reloads rely on the header instead of a progress dialog.
		if (!isRefresh) {
			pdShowing();
		}
		// URL is base address + month_PICK_DATE + serviceID + "/" + city code.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).month_PICK_DATE + serviceID
				+ "/" + UserData.getCityCode(this);
		// The result rows go to loadDateLister; DATE_SUC and DATE_ERR are the handler codes for
		// this request.
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, DATE_SUC,
				DATE_ERR,loadDateLister);
	}

	/**
	 * 加载时间数据
	 */
	private void loadTimeData(String date) {
		if (!isRefresh) {
			pdShowing();
		}
		// URL is base address + time_SPAN + "/" + date + "/" + city code; the reply rows go to
		// loadTimeLister.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).time_SPAN + "/" + date
				+ "/" + UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, TIME_SUC,
				DATE_ERR,loadTimeLister);
	}

	private AsyncTaskListener loadDateLister=new AsyncTaskListener() {
		
		@Override
		public void disposeToString(String result) {
			
		}
		
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			// Keeps the full date list for the picker and preselects the first date, then asks for
			// that date's slots; both size branches do the same, and a null or empty list leaves
			// selecetDate's date unchanged.
			dates = result;
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}
			if (dates != null && dates.size() > 1) {
				selecetDate.setDate(dates.get(0).get("CollDate") + "");
				loadTimeData(dates.get(0).get("CollDate").toString());
			} else if (dates != null && dates.size() == 1) {
				selecetDate.setDate(dates.get(0).get("CollDate") + "");
				loadTimeData(dates.get(0).get("CollDate").toString());
			}
		}
	};
	
	private AsyncTaskListener loadTimeLister=new AsyncTaskListener() {
		
		@Override
		public void disposeToString(String result) {
			
		}
		
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			if (selecetDate == null) {
				selecetDate = new SelecetDate();
			}

			// times is replaced even by null or an empty list, so the picker then has no slots.
			times = result;
			// A non-empty list preselects its first slot. An empty list asks once more for the first
			// date's slots; a second empty list is left as it is.
			if (times != null && times.size() > 1) {
				selecetDate.setTime(times.get(0).get("TimeGroupName") + "");
				selecetDate.setTimeId(times.get(0).get("TimeGroupID") + "");
			} else if (times != null && times.size() == 1) {
				selecetDate.setTime(times.get(0).get("TimeGroupName") + "");
				selecetDate.setTimeId(times.get(0).get("TimeGroupID") + "");
			} else if (emptyTimeCount++ > 0) {
				// the first date's slots were already asked for once more
			} else if (dates != null && dates.size() > 1) {
				// Retries with the first date, the same request loadDateLister made.
				loadTimeData(dates.get(0).get("CollDate").toString());
			} else if (dates != null && dates.size() == 1) {
				loadTimeData(dates.get(0).get("CollDate").toString());
			}
		}
	};

	/**
	 * 获取地址信息
	 */
	private void loadAddressData() {
		if (loadDateCount < 1) {
			pdShowing();
		}
		loadDateCount++;
		// URL is base address + my_ADDR + userCode + "/DEFAULT/" + city code, asking for the
		// default address.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).my_ADDR + userCode
				+ "/" + "DEFAULT/"
				+ UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, ADD_SUC,
				DATE_ERR,addressLister);
	}
	
	private AsyncTaskListener addressLister=new AsyncTaskListener() {
		
		@Override
		public void disposeToString(String result) {
			
		}
		
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			// The first row becomes the shared address; an empty or null reply keeps the previous
			// map.
			if (result != null && result.size() > 0) {
				SumbitPieceOrderActivity.addressInfo = result.get(0);
			}
			// name is bound only once showDialog has run, so the dialog is updated only if it has
			// been opened.
			if (name != null) {
				setAddressInformation(SumbitPieceOrderActivity.addressInfo);
			}
		}
	};

	// 设置地址信息
	private void setAddressInformation(Map<String, Object> map) {
		// Shows the address block for a non-empty map, else the add-address hint; the dialog views
		// must already be bound.
		if (map != null && map.size() > 0) {
			no_address.setVisibility(View.GONE);
			has_address.setVisibility(View.VISIBLE);
			try {
				// Name, mobile and both address parts are stored AES-encrypted; PCAAddress and
				// Address are trimmed and joined with no separator, and a decrypt error leaves the
				// fields partly filled.
				name.setText(AES.Decrypt(map.get("ReceiveName").toString()));
				mobile.setText(AES.Decrypt(map.get("Mobile").toString()));
				String fullAddress = AES.Decrypt(map.get("PCAAddress").toString())
						.trim()
						+ AES.Decrypt(map.get("Address").toString()).trim();
				address.setText(fullAddress.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			no_address.setVisibility(View.VISIBLE);
			has_address.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Both fetches run with isRefresh true, so no progress dialogs show and the handler closes
		// the header.
		isRefresh = true;
		getMonthServiceData();
		loadDateData();
	}

	private void getMonthServiceData() {
		// URL is base address + order_SERVICE + "/" + userCode; the text reply goes to
		// getMonthServiceLister, with MONTH_SERVICE_SUC and SUMBIT_ERR as handler codes.
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).order_SERVICE + "/"
				+ userCode;
		AsyncTaskUnit.getStringFormServiceDoLister(handler, url,
				MONTH_SERVICE_SUC, SUMBIT_ERR, getMonthServiceLister);
	}
	
	private AsyncTaskListener getMonthServiceLister=new AsyncTaskListener() {
		
		@Override
		public void disposeToString(String result) {
			// The reply is used only when IsSuccess is "true"; ReturnObject then holds the plan.
			pdDismiss();
			JSONObject jb;
			try {
				jb = new JSONObject(result);
				if ("true".equals(jb.getString("IsSuccess"))) {
					jb = (JSONObject) jb.get("ReturnObject");
					// OrderCount "-1" during a pull-down switches to BookMonthBNoOrderWashing with
					// the plan object; outside a pull-down the object is re-parsed like any other.
					if ("-1".equals(jb.getString("OrderCount"))) {
						if (isRefresh) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("order_data", jb);
							IntentUtil.start_activity(BookMonthActivity.this,
									BookMonthBNoOrderWashing.class, map);
							finish();
						} else {
							orderData = jb.toString();
							parseOrderData(orderData);
						}
					} else {
						// Re-parsing rebuilds the gallery, the service list, serviceCount and
						// serviceID.
						orderData = jb.toString();
						parseOrderData(orderData);
					}
				} else {
					// A failed fetch during a pull-down also switches screens, with order_data
					// "NULL"; otherwise it only sets serviceCount to -1, which sumbitCallService
					// still accepts and sumbitResultCompare counts as 0.
					if (isRefresh) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("order_data", "NULL");
						IntentUtil.start_activity(BookMonthActivity.this,
								BookMonthBNoOrderWashing.class, map);
						finish();
					} else {
						serviceCount = -1;
					}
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
