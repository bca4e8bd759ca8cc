/*
 * Shows the logistics status history of one order inside OrderDetailsMainActivity. The order id
 * from the host's intent is appended to the server address and logistics path, and the reply list
 * fills a fixed header from the first two records plus one inflated row for each further record. A
 * progress panel is visible while the request runs. An ERR message on the handler, or a list with
 * fewer than two records, switches to the empty panel and asks the host to repaint its header.
 * Each picture comes from a cached file when one exists, otherwise from a background download.
 */
package com.zenromex.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.zenromex.activity.OrderDetailsMainActivity;
import com.zenromex.activity.OrderDetialsActivty;
import com.zenromex.activity.R;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogisticsFragment extends Fragment implements View.OnClickListener {
	private TextView title, back_text, right_btn;
	private ImageView proIv_1, proIv_2;
	private TextView date_1, state_1, state_2, value;
	private LayoutInflater inflater;
	private LinearLayout logisticList;
	private LinearLayout hasData, noData, progress;
	private String orderId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logistics_activity, null);
		// orderId must be read before findViewById, because that call leads through setViewAtt
		// into loadDate, which appends it to the request URL.
		orderId = getActivity().getIntent().getStringExtra("order_id");
		findViewById(view);
		return view;
	}

	private void findViewById(View view) {
		// Kept for initData, which inflates one extra row per record after the second.
		inflater = LayoutInflater.from(getActivity());
		logisticList = (LinearLayout) view.findViewById(R.id.logistic_list);
		back_text = (TextView) view.findViewById(R.id.back_text);

		title = (TextView) view.findViewById(R.id.title_text);
		right_btn = (TextView) view.findViewById(R.id.right_text);

		proIv_1 = (ImageView) view.findViewById(R.id.logistics_pro_pic);
		proIv_2 = (ImageView) view.findViewById(R.id.logistics_state_pic_1);

		date_1 = (TextView) view.findViewById(R.id.logistics_date_1);
		state_1 = (TextView) view.findViewById(R.id.logistics_pro_state);
		state_2 = (TextView) view.findViewById(R.id.logistics_state_1);
		value = (TextView) view.findViewById(R.id.logistics_pro_value);

		hasData = (LinearLayout) view.findViewById(R.id.logistics_has_data);
		noData = (LinearLayout) view.findViewById(R.id.logistics_no_data);
		progress = (LinearLayout) view.findViewById(R.id.progressBar);
		// setViewAtt starts the network load, so every view it and initData touch must already be
		// found.
		setViewAtt();
	}

	private void setViewAtt() {
		title.setText("物流状态");
		back_text.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		loadDate();
	}

	/**
	 * Needs at least two records: entries 0 and 1 fill the header. For example, size 4 gives a
	 * header from 0 and 1 and rows for 2 and 3, while size 0 or 1 shows the empty panel.
	 * Concatenating with "" turns a missing key into the text "null" instead of throwing.
	 */
	private void initData(List<Map<String, Object>> datas) {
		if (datas.size() > 1) {
			checkData(true);
			date_1.setText("" + datas.get(0).get("CreateTime"));
			state_1.setText("" + datas.get(0).get("StatusName"));
			state_2.setText("" + datas.get(1).get("StatusName"));
			// Ratio is shown as a percentage, so a value of 60 displays as "60%".
			value.setText(datas.get(0).get("Ratio") + "%");
			loadImages(0, proIv_1, datas);
			loadImages(1, proIv_2, datas);
			if (datas.size() > 2) {
				for (int i = 2; i < datas.size(); i++) {
					View view = inflater.inflate(R.layout.logistics_item, null);
					ImageView itemIv = (ImageView) view
							.findViewById(R.id.logistics_item_pic);
					TextView date = (TextView) view
							.findViewById(R.id.logistics_item_date);
					TextView state = (TextView) view
							.findViewById(R.id.logistics_item_state);
					date.setText("" + datas.get(i).get("CreateTime"));
					state.setText("" + datas.get(i).get("StatusName"));
					loadImages(i, itemIv, datas);
					logisticList.addView(view);
				}
			}

		} else {
			checkData(false);
		}

	}

	private void checkData(boolean isShow) {
		if (isShow) {
			hasData.setVisibility(View.VISIBLE);
			noData.setVisibility(View.GONE);
		} else {
			hasData.setVisibility(View.GONE);
			// The cast requires the host to be OrderDetailsMainActivity; any other host throws
			// ClassCastException here.
			noData.setVisibility(View.VISIBLE);
			((OrderDetailsMainActivity) getActivity())
					.changeGroupBackGroudAndTitle(
							getResources().getColor(R.color.white), "物流状态");

		}
	}

	private void showProgress(boolean state) {
		if (state) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
	}

	private void loadDate() {
		showProgress(true);
		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).logistics_STATE
				+ orderId;
		// The parsed list arrives in disposeToAarray. SUC and ERR are the message codes handed to
		// the request, and the handler below acts only on ERR.
		AsyncTaskUnit.getJsonDataPaseToArray(getActivity(), handler, url, SUC,
				ERR, new AsyncTaskListener() {

					@Override
					public void disposeToString(String result) {
					}

					@Override
					public void disposeToAarray(
							List<Map<String, Object>> result) {
						// The progress panel is hidden before the data or empty panel is chosen.
						showProgress(false);
						initData(result);
					}
				});
	}

	private final int ERR = 99;
	private final int SUC = 1;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERR:
				checkData(false);
				MyToast.showToast(getActivity(), "获取物流信息失败");
				break;

			default:
				break;
			}
		}

	};

	/**
	 * A cache lookup that throws leaves imagePath null, so the picture is downloaded instead. The
	 * download callback uses the fallback drawable receive_6 when it gets a null bitmap.
	 */
	private void loadImages(int pos, final ImageView iv,
			final List<Map<String, Object>> datas) {
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(
					"" + datas.get(pos).get("ImgUrl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imagePath == null || !new File(imagePath).exists()) {
			DataService.getInstance().getHttpBitmapByThread(
					"" + datas.get(pos).get("ImgUrl"),
					new BitmapCompleteListener() {
						@Override
						public void complete(Bitmap bitmap) {
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
							} else {
								iv.setImageResource(R.drawable.receive_6);
							}
						}
					}, true);
		} else {
			// A cached file is decoded on the calling thread.
			iv.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the order details screen with the same order id, then finishes this activity so
		// Back does not return here.
		case R.id.right_text:
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("order_id", orderId);
			IntentUtil.start_activity(getActivity(),
					OrderDetialsActivty.class, map);
			getActivity().finish();
			break;
		case R.id.back_text:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

}
