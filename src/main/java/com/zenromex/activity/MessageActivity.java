/*
 * Shows the user's messages in a pull-to-refresh XListView, paging through the server SIZE rows at
 * a time. loadData builds the URL from the user code, page and SIZE, and the reply arrives at
 * handler, which parses it and ends any refresh or load-more. onRefresh resets page to 1 and
 * replaces the list, while onLoadMore advances page and appends to it. The datas list is shared by
 * these paths and the adapter.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.MessageAdatapter;
import com.zenromex.fragment.HomeFragment;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.view.listview.XListView;
import com.zenromex.view.progress.ProgressImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MessageActivity extends BaseActivity implements XListView.IXListViewListener {
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.iv)
	private ImageView iv;
	@ViewInject(R.id.message_list)
	private XListView listView;

	@ViewInject(R.id.item_progressBar)
	LinearLayout progress_layout;

	private MessageAdatapter adapter;
	private List<Map<String, Object>> datas;

	/**
	 * Rows per page; a reply shorter than this is treated as the last page.
	 */
	private final int GET_DATA_SUC = 0, SIZE = 10;
	private int page = 1;
	private final int ERR = 99;
	/**
	 * Tells parseJsonData whether new rows are appended or replace the list.
	 */
	private boolean isLoadMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_activity);
		ViewUtils.inject(this);

		// Opening the message center clears HomeFragment's static unread-message flag.
		HomeFragment.isHasMsg = false;

		setViewAttburte();
	}

	private void setViewAttburte() {
		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);
		
		title.setText("消息中心");

		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		checkProgress(true);

		loadData();
	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	private void checkProgress(boolean state) {
		if (state) {
			progress_layout.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(iv);
		} else {
			progress_layout.setVisibility(View.GONE);
			ProgressImage.StopProgress(iv);
		}
	}

	private void parseJsonData(String result) {
		try {
			List<Map<String, Object>> lists = JsonUtils.jsonToListMap(result);
			if (lists != null) {

				// The first successful reply creates the list and the adapter. Later replies
				// either append and notify the existing adapter (load more) or clear, refill and
				// set a new adapter (refresh).
				if (datas == null) {
					datas = new ArrayList<Map<String, Object>>();
					datas.addAll(lists);

					initData();
				} else {
					if (isLoadMore) {
						datas.addAll(lists);
						adapter.notifyDataSetChanged();
					} else {
						datas.clear();
						datas.addAll(lists);

						initData();
					}
				}

				// Example: with SIZE 10, a page holding 4 rows shows the no-more hint and ends
				// loading more.
				if (lists.size() < SIZE) {
					listView.setFootViewHint("没有更多数据了");
					listView.stopLoadMore();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initData() {
		// Hides the initial progress view, so it disappears after the first successful parse.
		checkProgress(false);

		adapter = new MessageAdatapter(this, datas);
		listView.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
		page = 1;
		loadData();
		isLoadMore = false;
	}

	@Override
	public void onLoadMore() {
		// Page is raised before the request; the ERR branch lowers it again if this load fails.
		page++;
		isLoadMore = true;

		loadData();
	}

	private void loadData() {
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).msg_LIST + "/" + UserData.getUserCode(this) + "/" + 2
				+ "/" + page + "/" + SIZE;

		AsyncTaskUnit.getStringFormService(handler, url, GET_DATA_SUC, ERR);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUC:
				// 解析数据，设置适配器
				parseJsonData("" + msg.obj);

				listView.stopRefresh();
				listView.stopLoadMore();
				break;

			case ERR:
				// A failed load-more gives its page back, so the next one asks for it again.
				if (isLoadMore) {
					page--;
				}
				checkProgress(false);
				listView.stopRefresh();
				listView.stopLoadMore();
				MyToast.showToast(MessageActivity.this, R.string.load_err);
				break;

			default:
				break;
			}
		};
	};

}
