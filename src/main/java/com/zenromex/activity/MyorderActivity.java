/*
 * Shows the signed-in user's orders in a pull-to-refresh XListView, split into three tabs by order
 * state, and lets orders be cancelled or sent on to payment screens. Each load builds a paged URL
 * from the user code, tab state, page number and page size. The result comes back on the main
 * thread through the shared handler. loadCount tells the parser whether to build a new adapter,
 * replace the rows or append to them. The same handler is handed to MyOrderAdapter, and it also
 * carries the cancel and payment requests and their replies, so all list state changes on the UI
 * thread.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.adapter.MyOrderAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.NetworkUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/***
 * 我的订单
 * 
 * @packgename com.zenromex.activity
 * @file MyorderActivity.java
 */
@SuppressLint("ResourceAsColor")
public class MyorderActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	private TextView wait_pay, serviceing, completed;
	private LinearLayout has_data, no_data, proload, net_work;
	private RelativeLayout tobar;
	private XListView listView;
	private MyOrderAdapter adapter;

	/**
	 * Message codes for the handler; 1, 2, 8 and 9 are matched as literals in the switch.
	 */
	private final int SUC = 0, CANCEL_ORDER = 3, ERR = 99, STOP_MORE = 10,
			STOP_REFRESH = 11;
	private String userCode;
	/**
	 * loadCount is 0 for a first or tab load, 1 for a pull refresh and 2 for a load-more;
	 * orderState is the tab (1, 2 or 3); order_page is 1-based with order_size rows per page.
	 */
	private int loadCount = 0, orderState = 1, order_size = 10, order_page = 1;
	/**
	 * Rows shown by the adapter; each parse clears this list or appends to it.
	 */
	private List<Map<String, Object>> datas = null;
	/**
	 * Time of the latest request, shown in the list header when a first load builds the adapter.
	 */
	private String refreshDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_order);
		userCode = UserData.getUserCode(this);
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		findViewById();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadCount = 0;
		// A full reload starts again at page 1, as a tab change does.
		order_page = 1;
		checkPro(true);
		loadData();
	}

	private void findViewById() {
		datas = new ArrayList<Map<String, Object>>();
		wait_pay = (TextView) findViewById(R.id.order_wait_pay);
		serviceing = (TextView) findViewById(R.id.order_severing);
		completed = (TextView) findViewById(R.id.order_completed);
		listView = (XListView) findViewById(R.id.order_list);
		proload = (LinearLayout) findViewById(R.id.item_progressBar);
		has_data = (LinearLayout) findViewById(R.id.order_has_data);
		no_data = (LinearLayout) findViewById(R.id.my_order_no_data);
		tobar = (RelativeLayout) findViewById(R.id.top_relative);
		tobar.setVisibility(View.VISIBLE);
		net_work = (LinearLayout) findViewById(R.id.net_work);
		setViewAttribute();
	}

	private void setViewAttribute() {
		serviceing.setOnClickListener(this);
		completed.setOnClickListener(this);
		wait_pay.setOnClickListener(this);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);

		listView.setXListViewListener(this);
	}

	/**
	 * Builds a fresh adapter over the shared list, bound to the current tab's state, or shows the
	 * empty view when no rows came back.
	 */
	private void initData(List<Map<String, Object>> datas) {
		if (datas != null && datas.size() > 0) {
			checkData(true);
			adapter = new MyOrderAdapter(handler, this, datas, orderState);
			listView.setAdapter(adapter);
			listView.setHeaderViewUpdateDate(refreshDate);
		} else {
			checkData(false);
		}
	}

	/**
	 * With loadCount 0 or 1 the page replaces the rows, and with 2 it is appended; only loadCount
	 * 0 creates a new adapter, while the others reuse the existing one.
	 */
	private void paserMyOrderData(String json) {
		try {

			List<Map<String, Object>> results = JsonUtils.jsonToListMap(json);
			if (datas == null)
				datas = new ArrayList<Map<String, Object>>();

			if (loadCount < 2) {// 刷新
				datas.clear();
			}
			if (results != null) {
				datas.addAll(results);
			}
			if (loadCount == 0) {
				initData(datas);
			} else {
				adapter.setDatas(datas);
				adapter.notifyDataSetChanged();
			}
			// A short page ends paging: with order_size 10, a reply of 7 rows, or none, marks the
			// footer as having no more data.
			if (results == null || results.size() < this.order_size) {
				listView.setFootViewHint("没有更多数据了");
				listView.stopLoadMore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取消订单操作
	 * 
	 * @param orderId
	 * @param isMonth
	 */
	private void cancelOrder(final String orderId, boolean isMonth) {
		pdShowing();
		// A failed cancel reaches ERR too; it is no load-more, so it must not give a page back.
		loadCount = 0;
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).cancel_ORDER;
		try {
			// Each field is AES-encrypted on its own; OrderCategoryID is 2 when isMonth is set and
			// 1 otherwise.
			JSONObject jb = new JSONObject();
			jb.put("UserCode",
					AES.Encrypt(this.userCode));
			jb.put("OrderID", AES.Encrypt(orderId));
			if (isMonth) {
				jb.put("OrderCategoryID", AES
						.Encrypt(String.valueOf(2)));// 保月取消
			} else {
				jb.put("OrderCategoryID", AES
						.Encrypt(String.valueOf(1)));// 店保取消
			}

			// The reply arrives as CANCEL_ORDER, and a failure arrives as ERR.
			HttpUtils.doPostByThread(url, CANCEL_ORDER, ERR, handler, jb);

		} catch (Exception e) {
		}

	}

	/**
	 * 取消订单回调结果
	 * 
	 * @param json
	 */
	private void cancelOrderResult(final String json) {
		pdDismiss();
		try {
			JSONObject jsonObject = new JSONObject(json);
			if ("true".equals(jsonObject.getString("IsSuccess"))) {
				MyToast.showToast(this, "取消成功");
				// After a successful cancel the current tab is reloaded from page 1, with
				// loadCount already set to 0 by the handler.
				this.datas.clear();
				order_page = 1;
				checkPro(true);
				loadData();
			} else {
				MyToast.showToast(this, jsonObject.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the replies to loads and cancels, along with requests coming from the adapter, on
	 * the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				// The reply is turned into a String by concatenation, so a null obj becomes the
				// text "null" rather than throwing.
				paserMyOrderData(msg.obj + "");
				break;

			case CANCEL_ORDER:
				loadCount = 0;
				cancelOrderResult(msg.obj.toString());
				break;
			case ERR:
				pdDismiss();
				// A failed load-more gives its page back, so the next one asks for it again.
				if (loadCount == 2) {
					order_page--;
				}
				if (!NetworkUtils.isNetworkAvailable(MyorderActivity.this)) {
					addNetWorkView(net_work, netWorkListener);
				} else {
					net_work.setVisibility(View.GONE);
					// Refresh and load-more failures show no toast; only a first load or a cancel
					// reports the error.
					if (loadCount == 0) {
						// The list, or the empty view when there is none, replaces the progress view.
						checkData(datas != null && datas.size() > 0);
						MyToast.showToast(MyorderActivity.this,
								R.string.load_err);
					}
				}
				break;

			// This case expects msg.obj to hold the order id itself.
			case 2:// 取消保月订单
				cancelOrder(msg.obj.toString(), true);
				break;

			// This case expects a Map whose "OrderID" entry holds the id.
			case 1:// 取消店保
				cancelOrder((String) ((Map<?, ?>) msg.obj).get("OrderID"), false);
				break;
			case STOP_MORE:
				listView.stopLoadMore();
				break;

			case STOP_REFRESH:
				listView.stopRefresh();
				break;

			// The row's Map is passed on unchanged to the payment screen.
			case 8:// 确认付款
				@SuppressWarnings("unchecked")
				Map<String, Object> payment = (Map<String, Object>) msg.obj;
				IntentUtil.start_activity(MyorderActivity.this,
						ConfirmingPayActivity.class, payment);
				break;
			case 9:
				@SuppressWarnings("unchecked")
				Map<String, Object> payOrder = (Map<String, Object>) msg.obj;
				IntentUtil.start_activity(MyorderActivity.this,
						PayOrderActivity.class, payOrder);
				break;
			}
		};
	};

	/**
	 * Retries the current tab and page as a first load once the network view is tapped.
	 */
	private View.OnClickListener netWorkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadCount = 0;
			loadData();
		}
	};

	/**
	 * Restyles the three tab buttons so that only the tapped one shows the "down" drawable and
	 * white text, then reloads the list for that state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_wait_pay:
			serviceing
					.setTextColor(getResources().getColor(R.color.tobar_bg));
			serviceing.setBackgroundResource(R.drawable.order_mid_up);
			wait_pay.setBackgroundResource(R.drawable.order_left_down);
			completed.setBackgroundResource(R.drawable.order_right_up);
			wait_pay.setTextColor(getResources().getColor(R.color.white));
			completed.setTextColor(getResources()
					.getColor(R.color.tobar_bg));
			changeState(1);
			break;

		case R.id.order_severing:
			wait_pay.setBackgroundResource(R.drawable.order_left_up);
			completed.setBackgroundResource(R.drawable.order_right_up);
			wait_pay.setTextColor(getResources()
					.getColor(R.color.tobar_bg));
			completed.setTextColor(getResources()
					.getColor(R.color.tobar_bg));
			serviceing.setTextColor(getResources().getColor(R.color.white));
			serviceing.setBackgroundResource(R.drawable.order_mid_down);
			changeState(2);
			break;

		case R.id.order_completed:
			wait_pay.setBackgroundResource(R.drawable.order_left_up);
			completed.setBackgroundResource(R.drawable.order_right_down);
			wait_pay.setTextColor(getResources()
					.getColor(R.color.tobar_bg));
			completed.setTextColor(getResources().getColor(R.color.white));
			serviceing
					.setTextColor(getResources().getColor(R.color.tobar_bg));
			serviceing.setBackgroundResource(R.drawable.order_mid_up);
			changeState(3);
			break;

		default:
			break;
		}

	}

	/**
	 * true shows the progress view in place of the list; either way, the network and empty views
	 * are hidden.
	 */
	private void checkPro(boolean state) {
		net_work.setVisibility(View.GONE);
		no_data.setVisibility(View.GONE);
		if (state) {
			has_data.setVisibility(View.GONE);
			proload.setVisibility(View.VISIBLE);
		} else {
			has_data.setVisibility(View.VISIBLE);
			proload.setVisibility(View.GONE);
		}
	}

	/**
	 * true shows the list and false the empty view; either way, the progress and network views are
	 * hidden.
	 */
	private void checkData(boolean state) {
		net_work.setVisibility(View.GONE);
		proload.setVisibility(View.GONE);
		if (state) {
			has_data.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
		} else {
			has_data.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 1为待付款 2 为服务中 3 为已完成
	 */
	private String getUrl() {
		// For example, user code U, tab 1, page 2 and size 10 give the base URL followed by
		// "U/1/2/10".
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).my_ORDER + userCode + "/"
				+ orderState + "/" + order_page + "/" + order_size;
		return url;
	}

	/**
	 * Switching tabs drops the old rows and starts again at page 1 as a first load, so a new
	 * adapter is built with the new state.
	 */
	private void changeState(int state) {
		if (this.datas != null) {
			this.datas.clear();
		}
		loadCount = 0;
		orderState = state;
		order_page = 1;
		checkPro(true);
		loadData();
	}

	@Override
	public void onRefresh() {
		order_page = 1;
		loadCount = 1;
		loadData();
		// STOP_REFRESH is queued straight away, so the header stops once this call returns rather
		// than when the data arrives; onLoadMore does the same with STOP_MORE.
		handler.obtainMessage(STOP_REFRESH).sendToTarget();
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the request, and ERR lowers it again when a load-more fails.
		order_page++;
		loadCount = 2;
		loadData();
		handler.obtainMessage(STOP_MORE).sendToTarget();

	}

	private void loadData() {
		String url = getUrl();
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
		// Recorded after the request starts, so the header shows when the load was sent.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
	}
}
