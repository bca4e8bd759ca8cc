/*
 * Loads one order from the server and shows the receiver details, the totals and the product
 * groups, and lets the user confirm whether a defective item should be washed. onCreateView reads
 * the user code and the "order_id" intent extra before findViewById runs, and setViewAtt then
 * calls loadData, so the request is built only after both values are set. One handler receives
 * SUC, WASHING_SUC and ERR messages. SUC parses the order into datas and builds the nested item
 * views, while a successful wash confirmation clears datas and reloads the whole order. The host
 * activity must be an OrderDetailsMainActivity, because its progress dialog is reached through
 * casts.
 */
package com.zenromex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.activity.LogisticsActivity;
import com.zenromex.activity.OrderDetailsMainActivity;
import com.zenromex.activity.R;
import com.zenromex.adapter.FlawAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.ViewUtil;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailsFragment extends Fragment implements View.OnClickListener {

	private TextView receive_name, receive_moible, receive_address, count, money;

	private LinearLayout product_list;

	private LayoutInflater inflater;

	private String userCode;

	/**
	 * Parsed ReturnObject of the last successful order load; it stays null until the first SUC
	 * message is handled.
	 */
	private Map<String, Object> datas;

	/**
	 * These message codes are passed to the HTTP helpers as the what values the handler switches
	 * on, so they must stay distinct.
	 */
	private final int SUC = 0;
	private final int WASHING_SUC = 1;
	private final int ERR = 99;

	/**
	 * The initial value is replaced in onCreateView by the intent extra; if the extra is absent it
	 * becomes null and loadData puts the text "null" into the URL.
	 */
	private String orderId = "101710905832";

	private TextView title, back_text, right_text;
	private LinearLayout progressBar;
	private LinearLayout has_data;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.order_details, null);
		userCode = UserData.getUserCode(getActivity());
		orderId = getActivity().getIntent().getStringExtra("order_id");
		findViewById(view);
		return view;
	}

	private void findViewById(View view) {
		inflater = LayoutInflater.from(getActivity());
		product_list = (LinearLayout) view.findViewById(R.id.order_details_pro_list);

		receive_name = (TextView) view.findViewById(R.id.order_detials_receive_name);
		receive_moible = (TextView) view.findViewById(R.id.order_detials_receive_moible);
		receive_address = (TextView) view.findViewById(R.id.order_detials_receive_address);
		count = (TextView) view.findViewById(R.id.details_product_count);
		money = (TextView) view.findViewById(R.id.details_product_money);

		title = (TextView) view.findViewById(R.id.title_text);
		back_text = (TextView) view.findViewById(R.id.back_text);
		right_text = (TextView) view.findViewById(R.id.right_text);
		progressBar = (LinearLayout) view.findViewById(R.id.progressBar);
		has_data = (LinearLayout) view.findViewById(R.id.order_details_has_data);
		setViewAtt();
	}

	/**
	 * True shows the loading layout and hides the content; false does the reverse, and both SUC
	 * and ERR pass false, so the content area appears even after a failed load.
	 */
	private void checkProgress(boolean state) {
		if (state) {
			progressBar.setVisibility(LinearLayout.VISIBLE);
			has_data.setVisibility(LinearLayout.GONE);
		} else {
			progressBar.setVisibility(LinearLayout.GONE);
			has_data.setVisibility(LinearLayout.VISIBLE);
		}
	}

	private void setViewAtt() {
		title.setText("订单详情");
		back_text.setOnClickListener(this);
		right_text.setOnClickListener(this);
		checkProgress(true);
		loadData();
	}

	/**
	 * Rebuilds the product area from scratch: each category holds its items as JSON text under
	 * m_MyOrderDetPro, which is parsed again and inflated into one row per item. Clearing first
	 * keeps a reload after a wash confirmation from duplicating rows, and a parse failure
	 * propagates to getAllData.
	 */
	private void initData(List<Map<String, Object>> proList) throws Exception {
		product_list.removeAllViews();
		for (int i = 0; i < proList.size(); i++) {
			View view = inflater.inflate(R.layout.order_details_item, null);
			LinearLayout item_list = (LinearLayout) view.findViewById(R.id.order_details_item_list);

			TextView pro_type, pro_money;
			pro_type = (TextView) view.findViewById(R.id.details_product_type);
			pro_money = (TextView) view.findViewById(R.id.details_product_price);
			// Concatenating with "" turns a missing key into the text "null" instead of throwing.
			pro_type.setText("" + proList.get(i).get("ProOrderCategoryName"));
			pro_money.setText("￥" + proList.get(i).get("TotalPrice"));

			List<Map<String, Object>> lists =
					getProDuctlist("" + proList.get(i).get("m_MyOrderDetPro"));
			item_list.removeAllViews();
			for (int j = 0; j < lists.size(); j++) {
				View itemView = inflater.inflate(R.layout.order_details_item_item, null);
				findItemViewById(itemView, lists.get(j));
				item_list.addView(itemView);
			}
			product_list.addView(view);
		}
	}

	/**
	 * Each item row starts with its defect content and buttons collapsed; listeners attached here
	 * toggle them later without any server call.
	 */
	private void findItemViewById(View itemView, Map<String, Object> map) {
		final LinearLayout flaw_conten_layout =
				(LinearLayout) itemView.findViewById(R.id.details_item_flaw_content_layout);
		LinearLayout flaw_layout =
				(LinearLayout) itemView.findViewById(R.id.details_item_flaw_layout);

		TextView name = (TextView) itemView.findViewById(R.id.details_item_name);
		TextView count = (TextView) itemView.findViewById(R.id.details_item_count);
		TextView price = (TextView) itemView.findViewById(R.id.details_item_price);
		TextView flaw = (TextView) itemView.findViewById(R.id.details_item_flaw_content);
		final TextView action = (TextView) itemView.findViewById(R.id.details_item_flaw_action);
		TextView flaw_title = (TextView) itemView.findViewById(R.id.details_item_flaw_tit);
		final GridView gv = (GridView) itemView.findViewById(R.id.details_item_flaw_pics);
		final TextView washing = (TextView) itemView.findViewById(R.id.details_item_flaw_washing);
		final TextView noWashing = (TextView) itemView.findViewById(R.id.details_item_flaw_no_washing);
		final RelativeLayout btn_layout = 
				(RelativeLayout) itemView.findViewById(R.id.details_item_flaw_btn_layout);

		name.setText("" + map.get("ItemName"));
		count.setText("" + map.get("ProductCount"));
		price.setText("￥" + map.get("TotalPrice"));

		// Captured as final strings for the click listener; a missing key becomes "null", which
		// matches neither "0" nor "1".
		final String IsShowDefect = "" + map.get("IsShowDefect");
		final String DefectPic = "" + map.get("DefectPic");
		final String DefectSureStatus = "" + map.get("DefectSureStatus");
		final String OrderProductDetailID = "" + map.get("OrderProductDetailID");
		flaw_conten_layout.setVisibility(LinearLayout.GONE);
		btn_layout.setVisibility(RelativeLayout.GONE);

		// The row stays inert only when the defect text is shorter than two characters and
		// IsShowDefect is "0". For example, Defect "" with IsShowDefect "1" still becomes
		// clickable.
		if (!checkDefect("" + map.get("Defect")) && "0".equals(IsShowDefect)) {
			flaw_title.setText("瑕疵无");
			action.setVisibility(View.GONE);
			flaw_layout.setClickable(false);
			flaw_conten_layout.setVisibility(View.GONE);
		} else {
			flaw.setText("" + map.get("Defect"));
			flaw_title.setText("瑕疵");
			flaw_layout.setClickable(true);
			flaw_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (flaw_conten_layout.getVisibility() == View.VISIBLE) {
						flaw_conten_layout.setVisibility(View.GONE);
						action.setBackgroundResource(R.drawable.action_down);
					} else {
						action.setBackgroundResource(R.drawable.action_up);
						flaw_conten_layout.setVisibility(View.VISIBLE);
						// Pictures appear only for IsShowDefect "1", and the wash buttons only
						// when DefectSureStatus is also "1".
						if ("1".equals(IsShowDefect)) {
							gv.setVisibility(View.VISIBLE);
							getProductitemPics(DefectPic, gv);

							if ("1".equals(DefectSureStatus)) {
								btn_layout.setVisibility(RelativeLayout.VISIBLE);
								// The washing button sends status "2" and the no-washing button
								// sends "3"; the listeners are set again on each expand, replacing
								// the previous ones.
								setWashingColths(washing, "2", OrderProductDetailID);
								setWashingColths(noWashing, "3", OrderProductDetailID);
							} else {
								btn_layout.setVisibility(RelativeLayout.GONE);
							}
						} else {
							gv.setVisibility(View.GONE);
							btn_layout.setVisibility(RelativeLayout.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Posts the chosen status only; nothing local changes until the server reply arrives as
	 * WASHING_SUC.
	 */
	private void setWashingColths(TextView wash, final String sureStatus, final String id) {
		wash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comfirmingDefectIsWashing(sureStatus, id);
			}
		});
	}

	/**
	 * A single-character defect value counts as no defect, but a missing key gives "null", which
	 * passes.
	 */
	private boolean checkDefect(String defect) {
		return defect != null && defect.length() > 1;
	}

	/**
	 * Sets the grid height to rows × 85dp, counting four pictures per row and rounding up: 9
	 * pictures give 3 rows, 8 give 2. An empty list leaves the grid untouched, and parse errors
	 * are only printed.
	 */
	private void getProductitemPics(String jsonArray, GridView gv) {
		try {
			List<Map<String, Object>> itemPics = JsonUtils.jsonArrayToList(jsonArray);
			if (itemPics != null && itemPics.size() > 0) {
				FlawAdapter adapter = new FlawAdapter(getActivity(), itemPics);
				int px = ViewUtil.Dp2Px(getActivity(), 85.0F);
				int line = 0;
				if (itemPics.size() % 4 > 0) {
					line = (itemPics.size() / 4) + 1;
				} else {
					line = itemPics.size() / 4;
				}
				gv.getLayoutParams().height = px * line;
				gv.setAdapter(adapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否洗涤
	 */
	private void comfirmingDefectIsWashing(String sureStatus, String id) {
		// Shows the activity's progress dialog, encrypts both values with AES and posts them. The
		// dialog is later dismissed by ERR, by an unsuccessful reply, or by the SUC of the reload.
		try {
			((OrderDetailsMainActivity) getActivity()).pdShowing();
			JSONObject jb = new JSONObject();
			jb.put("DefectSureStatus", AES.Encrypt(sureStatus));
			jb.put("OrderProductDetailID", AES.Encrypt(id));
			String url =
					UserData.getIp(getActivity())
							+ HttpUrlUnit.getInstance(getActivity()).order_DEFECTCONFIRM;
			HttpUtils.doPostByThread(url, WASHING_SUC, ERR, handler, jb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// The right title button opens the logistics screen for the same order id and finishes
		// this activity; back only finishes it.
		switch (v.getId()) {
		case R.id.right_text:
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("order_id", orderId);
			IntentUtil.start_activity(getActivity(), LogisticsActivity.class, map);
			getActivity().finish();
			break;
		case R.id.back_text:
			getActivity().finish();
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment is detached are dropped, since every branch
			// needs the activity.
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case SUC:
				((OrderDetailsMainActivity) getActivity()).pdDismiss();
				checkProgress(false);
				getAllData("" + msg.obj);
				break;
			case WASHING_SUC:
				// The progress dialog stays up here; parseWashingData either reloads, so that SUC
				// dismisses it, or dismisses it directly.
				parseWashingData("" + msg.obj);
				break;
			case ERR:
				((OrderDetailsMainActivity) getActivity()).pdDismiss();
				checkProgress(false);
				MyToast.showToast(getActivity(), R.string.load_err);
				break;
			}

		}
	};

	/**
	 * On success, the loading layout is not shown again, so the old content stays visible until
	 * the reload's SUC rebuilds it.
	 */
	private void parseWashingData(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			if ("true".equals(jb.getString("IsSuccess"))) {
				datas.clear();
				loadData();
			} else {
				((OrderDetailsMainActivity) getActivity()).pdDismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects IsSuccess "true" and ReturnObject holding an order object whose m_MyOrderDetCat is
	 * the category array. Otherwise nothing is filled in and no message is shown.
	 */
	private void getAllData(String json) {
		try {
			Map<String, String> map = JsonUtils.parseJson(json);
			if ("true".equals(map.get("IsSuccess"))) {
				JSONObject jb = new JSONObject(map.get("ReturnObject"));
				datas = JsonUtils.jsonToMap(jb);
				setViewValue(datas);
				List<Map<String, Object>> prolists = getProDuctlist("" + datas.get("m_MyOrderDetCat"));
				initData(prolists);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewValue(Map<String, Object> map) {
		receive_name.setText("" + map.get("ReceiveName"));
		receive_moible.setText("" + map.get("Mobile"));
		receive_address.setText("" + map.get("RAddress"));
		// The total count is followed by the item-count unit.
		count.setText(map.get("TotalCount") + "件");
		money.setText("￥" + map.get("TotalPrice"));
	}

	/**
	 * Each array element must be a JSON object, or the cast throws. The text "null" from a missing
	 * key fails to parse and throws to the caller.
	 */
	private List<Map<String, Object>> getProDuctlist(String json) throws Exception {
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray = new JSONArray(json);
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jb = (JSONObject) jsonArray.get(i);
			Map<String, Object> map = JsonUtils.jsonToMap(jb);
			lists.add(map);
		}
		return lists;
	}

	/**
	 * URL is server address + order_DETAILS path + userCode + "/" + orderId; the result comes back
	 * to handler as SUC or ERR.
	 */
	private void loadData() {
		String url =
				UserData.getIp(getActivity())
						+ HttpUrlUnit.getInstance(getActivity()).order_DETAILS + userCode + "/"
						+ orderId;
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}
}
