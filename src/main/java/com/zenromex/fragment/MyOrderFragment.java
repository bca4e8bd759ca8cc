/*
 * Shows the user's orders in three tabs (orderState 1, 2, 3) as a paged pull-to-refresh list,
 * fetching each page over HTTP and handling every reply on the main thread through one Handler.
 * Each load goes through loadData, which builds the URL from orderState, order_page and order_size
 * and gets back a SUC or ERR message. The shared loadCount tells the reply path whether this is a
 * first load (0), a refresh (1) or a load-more (2). That decides whether rows are cleared, whether
 * a new adapter is built, and whether a failed request gives its page back. The same handler is
 * given to MyOrderAdapter and also carries cancel and pay requests.
 */
package com.zenromex.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.activity.MainMenuActivity;
import com.zenromex.activity.PayOrderActivity;
import com.zenromex.activity.R;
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
import com.zenromex.view.progress.ProgressImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的订单
 */
public class MyOrderFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener {

	public final String TAG = "MyOrderFragment";

	/**
	 * SUC and ERR are the message codes handed to the request helpers for success and failure.
	 * CANCEL_ORDER is the success code of the cancel post, which shares ERR with list loads.
	 */
	private final int SUC = 0;
	private final int CANCEL_ORDER = 3;
	private final int ERR = 99;
	private final int STOP_MORE = 10;
	private final int STOP_REFRESH = 11;

	/**
	 * 0 builds a new adapter and shows a toast on failure; 1 replaces the rows in the existing
	 * adapter; 2 appends rows, and on failure order_page is decremented.
	 */
	private int loadCount = 0; // 1=刷新 2=加载

	private TextView serviceing;
	private TextView wait_pay;
	private TextView completed;
	private LinearLayout proload;
	private LinearLayout has_data;
	private LinearLayout no_data;

	/**
	 * orderState, order_page and order_size become the last three path segments of the list URL.
	 */
	private int orderState = 1; // 1=待支付 2=服务中 3=已完成
	private TextView right_btn;
	private TextView right_text;
	private int order_size = 10;
	private int order_page = 1;
	private LinearLayout net_work;

	private String refreshDate;

	private String userCode;

	private ImageView progress_iv;
	/**
	 * The one list handed to the adapter; it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<Map<String, Object>> datas = null;
	private MyOrderAdapter adapter;
	private XListView listView;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// A reply that comes after the tab was left has no screen to go to.
			if (getActivity() == null) return;

			switch (msg.what) {
			case SUC:
				// Concatenation turns a null obj into the text "null" instead of throwing.
				paserMyOrderData(msg.obj + "");
				break;
			case 1:
				// The map must hold OrderID and OrderCategoryID, which cancelOrder encrypts and
				// posts.
				Map<String, String> map = (Map<String, String>) msg.obj;
				cancelOrder(map);
				break;
			case 9:
				// The map is passed unchanged to PayOrderActivity through IntentUtil.
				Map<String, Object> payOrder = (Map<String, Object>) msg.obj;
				IntentUtil.start_activity(getActivity(),
						PayOrderActivity.class, payOrder);
				break;
			case CANCEL_ORDER:
				// Resetting to 0 makes the reload after a successful cancel go through initData
				// and build a fresh adapter.
				loadCount = 0;
				cancelOrderResult(msg.obj.toString());
				break;
			case STOP_MORE:
				// STOP_MORE and STOP_REFRESH are queued right after a request starts, so the list
				// indicator stops once the queue reaches them, not when the data arrives.
				listView.stopLoadMore();
				break;
			case STOP_REFRESH:
				listView.stopRefresh();
				break;
			case ERR:
				((MainMenuActivity) getActivity()).pdDismiss();
				// A failed load-more gives back the page it took, so the next one asks for it again.
				if (loadCount == 2) order_page--;
				// Without a network, a retry view wired to netWorkListener is shown. Otherwise
				// only a first load (loadCount 0) shows a toast, so failed refreshes and
				// load-mores stay silent.
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					((MainMenuActivity) getActivity()).addNetWorkView(net_work,
							netWorkListener);
				} else {
					net_work.setVisibility(View.GONE);
					if (loadCount == 0) {
						MyToast.showToast(getActivity(), R.string.load_err);
					}
				}
				break;
			}

		}
	};
	private View.OnClickListener netWorkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A retry always restarts from page 1 as a first load.
			loadCount = 0;
			order_page = 1;
			loadData();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_order, null);
		userCode = UserData.getUserCode(getActivity());
		// 初始化时，记下刷新时间
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		// Every newly created view starts on tab 1.
		orderState = 1;
		loadCount = 0;
		findViewById(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume, including a return from PayOrderActivity, reloads page 1 behind the
		// spinner.
		checkPro(true);
		loadCount = 0;
		order_page = 1;
		loadData();
	}

	private void findViewById(View view) {
		datas = new ArrayList<Map<String, Object>>();
		wait_pay = (TextView) view.findViewById(R.id.order_wait_pay);
		serviceing = (TextView) view.findViewById(R.id.order_severing);
		completed = (TextView) view.findViewById(R.id.order_completed);
		listView = (XListView) view.findViewById(R.id.order_list);
		proload = (LinearLayout) view.findViewById(R.id.item_progressBar);
		has_data = (LinearLayout) view.findViewById(R.id.order_has_data);
		no_data = (LinearLayout) view.findViewById(R.id.my_order_no_data);
		right_text = (TextView) view.findViewById(R.id.right_text);
		right_btn = (TextView) view.findViewById(R.id.right_btn);
		net_work = (LinearLayout) view.findViewById(R.id.net_work);
		progress_iv = (ImageView) view.findViewById(R.id.iv);
		setViewAttribute();
	}

	private void setViewAttribute() {
		serviceing.setOnClickListener(this);
		completed.setOnClickListener(this);
		wait_pay.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		right_text.setOnClickListener(this);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
	}

	private void initData(List<Map<String, Object>> datas) {
		// A null or empty list shows the no-data view. Otherwise a new adapter is built with the
		// current orderState.
		if (datas != null && datas.size() > 0) {
			checkData(true);
			adapter = new MyOrderAdapter(handler, getActivity(), datas,
					orderState);
			listView.setAdapter(adapter);
			listView.setHeaderViewUpdateDate(refreshDate);
		} else {
			checkData(false);
		}
	}

	private void paserMyOrderData(String json) {
		try {
			proload.setVisibility(View.GONE);
			List<Map<String, Object>> results = JsonUtils.jsonToListMap(json);
			if (datas == null) {
				datas = new ArrayList<Map<String, Object>>();
			}
			// 下拉刷新
			if (loadCount < 2) {
				datas.clear();
			}

			if (results != null) {
				datas.addAll(results);
			}

			// Only a first load creates the adapter. Refresh and load-more reuse it and just
			// notify it of changes.
			if (loadCount == 0) {
				initData(datas);
			} else {
				adapter.setDatas(datas);
				adapter.notifyDataSetChanged();
			}

			// 没有更多数据
			if (results == null || results.size() < order_size) {
				listView.setFootViewHint("没有更多数据了");
				listView.stopLoadMore();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelOrder(Map<String, String> map) {
		((MainMenuActivity) getActivity()).pdShowing();
		// A failed cancel reaches ERR too, and must not give back a page (ERR does so for 2).
		if (loadCount == 2) loadCount = 1;
		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).cancel_ORDER;
		try {
			JSONObject jb = new JSONObject();
			// Each value is AES-encrypted before posting. The reply comes back as CANCEL_ORDER or
			// ERR.
			jb.put("UserCode", AES.Encrypt(userCode));
			jb.put("OrderID", AES.Encrypt(map.get("OrderID")));
			jb.put("OrderCategoryID", AES.Encrypt(map.get("OrderCategoryID")));
			HttpUtils.doPostByThread(url, CANCEL_ORDER, ERR, handler, jb);
		} catch (Exception e) {

		}
	}

	private void cancelOrderResult(String json) {
		((MainMenuActivity) getActivity()).pdDismiss();
		try {
			JSONObject jsonObject = new JSONObject(json);
			// IsSuccess is compared as text. On success, page 1 of the current tab is reloaded
			// behind the spinner; on failure, the server's ReturnString is shown.
			if ("true".equals(jsonObject.getString("IsSuccess"))) {
				MyToast.showToast(getActivity(), "取消成功");
				datas.clear();
				order_page = 1;
				checkPro(true);
				loadData();
			} else {
				MyToast.showToast(getActivity(), jsonObject
						.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			((MainMenuActivity) getActivity()).tel();
			break;
		case R.id.right_btn:
			((MainMenuActivity) getActivity()).ToHome();
			break;

		// Each tab case sets the selected drawable and white text on its own button and the
		// unselected look on the other two, then calls changeState.
		case R.id.order_wait_pay:
			serviceing.setTextColor(getResources().getColor(
					R.color.tobar_bg));
			serviceing.setBackgroundResource(R.drawable.order_mid_up);
			wait_pay.setBackgroundResource(R.drawable.order_left_down);
			completed.setBackgroundResource(R.drawable.order_right_up);
			wait_pay.setTextColor(getResources().getColor(R.color.white));
			completed.setTextColor(getResources().getColor(
					R.color.tobar_bg));
			changeState(1);
			break;
		case R.id.order_severing:
			wait_pay.setBackgroundResource(R.drawable.order_left_up);
			completed.setBackgroundResource(R.drawable.order_right_up);
			wait_pay.setTextColor(getResources()
					.getColor(R.color.tobar_bg));
			completed.setTextColor(getResources().getColor(
					R.color.tobar_bg));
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
			serviceing.setTextColor(getResources().getColor(
					R.color.tobar_bg));
			serviceing.setBackgroundResource(R.drawable.order_mid_up);
			changeState(3);
			break;
		default:
			break;
		}

	}

	private void checkPro(boolean state) {
		// true hides the content and starts the progress image; false shows the content and hides
		// the spinner. Both cases hide the no-data and network views.
		net_work.setVisibility(View.GONE);
		no_data.setVisibility(View.GONE);
		if (state) {
			has_data.setVisibility(View.GONE);
			proload.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(progress_iv);
		} else {
			has_data.setVisibility(View.VISIBLE);
			proload.setVisibility(View.GONE);
		}
	}

	/**
	 * @param state
	 *            是否有数据
	 */
	private void checkData(boolean state) {
		// With data the right_text button is shown; without data the right_btn button is shown
		// instead.
		proload.setVisibility(View.GONE);
		net_work.setVisibility(View.GONE);
		if (state) {
			has_data.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			right_text.setVisibility(View.VISIBLE);
			right_btn.setVisibility(View.GONE);
		} else {
			has_data.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
			right_text.setVisibility(View.GONE);
			right_btn.setVisibility(View.VISIBLE);
		}
	}

	private String getUrl() {
		// Tab 1, page 2, size 10 gives ip + my_ORDER + userCode + "/1/2/10".
		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).my_ORDER + userCode
				+ "/" + orderState + "/" + order_page + "/" + order_size;
		return url;
	}

	private void changeState(int state) {
		// Clearing first keeps the old tab's rows from mixing with the new tab's first page.
		if (datas != null) {
			datas.clear();
		}
		loadCount = 0;
		orderState = state;
		order_page = 1;
		checkPro(true);
		loadData();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Refresh asks for page 1 again but keeps the adapter, so the rows are replaced in place.
		order_page = 1;
		loadCount = 1;
		loadData();
		handler.obtainMessage(STOP_REFRESH).sendToTarget();
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// The page is advanced before the request; the ERR case undoes this when loadCount is
		// still 2.
		order_page++;
		loadCount = 2;
		loadData();
		handler.obtainMessage(STOP_MORE).sendToTarget();
	}

	private void loadData() {
		AsyncTaskUnit.getStringFormService(handler, getUrl(), SUC, ERR);
		// The stamp is taken when a request starts, and initData shows it in the list header.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
	}
}
