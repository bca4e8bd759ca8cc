/*
 * Shows one order's receiver, totals and per-category product rows, and lets the user confirm
 * whether each flawed item should be washed. onCreate reads the user code and order id, binds
 * views, shows the progress layout and calls loadData. Replies arrive on the main-thread handler:
 * SUC goes to getAllData, which fills the header through setViewValue and builds rows through
 * initData and findItemViewById. A wash or no-wash tap posts through comfirmingDefectIsWashing,
 * and a successful WASHING_SUC reply calls loadData again, so the same rendering path runs once
 * more with fresh server data.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.adapter.FlawAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.ViewUtil;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetialsActivty extends BaseActivity implements View.OnClickListener {
	private LinearLayout product_list;
	private LinearLayout progressBar;
	private LinearLayout has_data;
	private LayoutInflater inflater;
	private TextView receive_name;
	private TextView receive_moible;
	private TextView receive_address;
	private TextView count;
	private TextView money;
	
	private TextView title;
	private TextView back_text;
	private TextView right_text;
	
	/**
	 * Last parsed ReturnObject of the order; it is cleared before a reload triggered by a wash
	 * decision.
	 */
	private Map<String, Object> datas;
	/**
	 * Message codes for the handler: SUC for the detail load, WASHING_SUC for the wash decision
	 * post, and ERR shared by both requests.
	 */
	private final int SUC=0, WASHING_SUC = 1, ERR=99;
	private String orderId = "101710905832";
	private String userCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details);
		userCode = UserData.getUserCode(this);
		// Replaces the field's initial value with the id passed by the caller, so the "order_id"
		// extra decides which order loadData requests.
		orderId = getIntent().getStringExtra("order_id");
		findViewById();
		
	}
	
	private void findViewById() {
		inflater = LayoutInflater.from(this);
		product_list = (LinearLayout) findViewById(R.id.order_details_pro_list);
		receive_name = (TextView) findViewById(R.id.order_detials_receive_name);
		receive_moible = (TextView) findViewById(R.id.order_detials_receive_moible);
		receive_address = (TextView) findViewById(R.id.order_detials_receive_address);
		count = (TextView) findViewById(R.id.details_product_count);
		money = (TextView) findViewById(R.id.details_product_money);
		
		title = (TextView) findViewById(R.id.title_text);
		back_text = (TextView) findViewById(R.id.back_text);
		right_text = (TextView) findViewById(R.id.right_text);
		
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		has_data = (LinearLayout) findViewById(R.id.order_details_has_data);
		setViewAtt();
	}
	
	/**
	 * true shows the spinner and hides the content; false does the reverse, and both handler
	 * branches for the detail load call it with false.
	 */
	private void checkProgress(boolean state){
		if(state){
			progressBar.setVisibility(View.VISIBLE);
			has_data.setVisibility(View.GONE);
		}else{
			progressBar.setVisibility(View.GONE);
			has_data.setVisibility(View.VISIBLE);
		}
	}
	
	private void setViewAtt() {
		title.setText("订单详情");
		back_text.setOnClickListener(this);
		right_text.setOnClickListener(this);
		// The spinner must be visible before the request starts, because only the handler hides it
		// again.
		checkProgress(true);
		loadData();
	}

	/**
	 * Builds one inflated row per category and, inside it, one sub-row per product from that
	 * category's m_MyOrderDetPro array. Any exception, including a parse failure in a nested list,
	 * propagates to getAllData and stops the remaining rows from being built.
	 */
	private void initData(List<Map<String, Object>> proList) throws Exception {
		// Clearing first matters on a reload after a wash decision; otherwise the new rows would
		// be appended below the old ones.
		product_list.removeAllViews();
		for(int i = 0; i < proList.size(); i++){
			View view = inflater.inflate(R.layout.order_details_item, null);
			LinearLayout item_list = (LinearLayout) view.findViewById(R.id.order_details_item_list); 
			TextView pro_type = (TextView) view.findViewById(R.id.details_product_type);
			TextView pro_money = (TextView) view.findViewById(R.id.details_product_price);
			pro_type.setText(proList.get(i).get("ProOrderCategoryName") + "");
			pro_money.setText("￥" + proList.get(i).get("TotalPrice"));
			
			List<Map<String, Object>> lists = getProDuctlist(proList.get(i).get("m_MyOrderDetPro") + "");
			item_list.removeAllViews();
			for(int j= 0; j < lists.size(); j++){
				View itemView = inflater.inflate(R.layout.order_details_item_item, null);
				findItemViewById(itemView, lists.get(j));
				item_list.addView(itemView);
			}
			product_list.addView(view);
		}
	}
	
	private void findItemViewById(View itemView, Map<String, Object> map){
		final LinearLayout flaw_conten_layout = (LinearLayout) itemView.findViewById(R.id.details_item_flaw_content_layout);
		LinearLayout flaw_layout = (LinearLayout) itemView.findViewById(R.id.details_item_flaw_layout);
		
		TextView name = (TextView) itemView.findViewById(R.id.details_item_name);
    	TextView count = (TextView) itemView.findViewById(R.id.details_item_count);
    	TextView price = (TextView) itemView.findViewById(R.id.details_item_price);
    	TextView flaw = (TextView) itemView.findViewById(R.id.details_item_flaw_content);
    	final TextView action = (TextView) itemView.findViewById(R.id.details_item_flaw_action);
    	TextView flaw_title = (TextView) itemView.findViewById(R.id.details_item_flaw_tit);
    	final GridView gv = (GridView) itemView.findViewById(R.id.details_item_flaw_pics);
    	TextView washing = (TextView) itemView.findViewById(R.id.details_item_flaw_washing);
    	TextView noWashing = (TextView) itemView.findViewById(R.id.details_item_flaw_no_washing);
    	final RelativeLayout btn_layout = (RelativeLayout) itemView.findViewById(R.id.details_item_flaw_btn_layout);
    	final TextView washing_text = (TextView) itemView.findViewById(R.id.details_item_flaw_is_washing);
    	
    	name.setText(map.get("ItemName") + "");
    	count.setText(map.get("ProductCount") + "");
    	// A price that is zero or negative shows a blank; a value that is not a number throws and
    	// aborts rendering through initData.
    	if(Double.parseDouble(map.get("TotalPrice") + "") > 0)
    		price.setText("￥"+map.get("TotalPrice"));
    	else
    		price.setText(" ");
    	final String IsShowDefect = map.get("IsShowDefect") + "";//是否有图片展示  1：有 0：没有
    	final String DefectPic = map.get("DefectPic") + "";
    	final String DefectSureStatus = map.get("DefectSureStatus") + "";//1：待确认  2：确认洗涤  3：确认不洗涤
    	final String OrderProductDetailID = map.get("OrderProductDetailID") + "";
    	// Every item starts collapsed, with the decision buttons hidden, whatever its status.
    	flaw_conten_layout.setVisibility(View.GONE);
    	btn_layout.setVisibility(View.GONE);
    	// The item is shown as flawless and non-expandable only when the Defect text fails
    	// checkDefect and no pictures are flagged; pictures alone are enough to make it
    	// expandable.
    	if(!checkDefect(map.get("Defect") + "") && "0".equals(IsShowDefect)){
    		flaw_title.setText("瑕疵无");
    		action.setVisibility(View.GONE);
    		flaw_layout.setClickable(false);
    		flaw_conten_layout.setVisibility(View.GONE);
    	}else{
    		flaw.setText(map.get("Defect") + "");
    		flaw_title.setText("瑕疵");
    		flaw_layout.setClickable(true);
    		flaw_layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Each tap toggles the flaw panel and swaps the arrow drawable. Pictures are
					// loaded again on every expand.
					if(flaw_conten_layout.getVisibility() == View.VISIBLE){
						flaw_conten_layout.setVisibility(View.GONE);
						action.setBackgroundResource(R.drawable.action_down);
					}else{
						action.setBackgroundResource(R.drawable.action_up);
						flaw_conten_layout.setVisibility(View.VISIBLE);
						if("1".equals(IsShowDefect)){
							gv.setVisibility(View.VISIBLE);
							getProductitemPics(DefectPic, gv);
							// Wash and no-wash buttons appear only while the item is pending.
							// Otherwise the server's SelectDesc text is shown if it is longer than
							// one character.
							if("1".equals(DefectSureStatus)){
								btn_layout.setVisibility(View.VISIBLE);
								setWashingColths(washing, "2", OrderProductDetailID);
								setWashingColths(noWashing, "3", OrderProductDetailID);
							}else{
								btn_layout.setVisibility(View.GONE);
								String selectDesc = map.get("SelectDesc") + "";
								if(null == selectDesc || selectDesc.length() <= 1){
									washing_text.setVisibility(View.GONE);
								}else{
									washing_text.setVisibility(View.VISIBLE);
									washing_text.setText(selectDesc);
								}
							}
						}else{
							gv.setVisibility(View.GONE);
							btn_layout.setVisibility(View.GONE);
						}
					}
				}
			});
    	}
	}
	
	/**
	 * Binds a tap on the given button to post the fixed status for this item's detail id;
	 * findItemViewById passes "2" for wash and "3" for no wash.
	 */
	private void setWashingColths(TextView wash, final String status, final String id){
		wash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comfirmingDefectIsWashing(status, id);
			}
		});
	}
	
	/**
	 * A value needs at least two characters to count as a defect, so an empty or one-character
	 * string is treated as none.
	 */
	private boolean checkDefect(String defect){
		return null != defect && defect.length() > 1;
	}
	
	/**
	 * Sizes the grid to fit all pictures in rows of four: 5 pictures give 5 % 4 = 1, so 5 / 4 + 1
	 * = 2 rows, and 2 × 85 dp in pixels. A JSON error is only logged, which leaves the grid
	 * without an adapter.
	 */
	private void getProductitemPics(String jsonArray, GridView gv){
		try{
			List<Map<String, Object>> itemPics = JsonUtils.jsonArrayToList(jsonArray);
			if(null != itemPics && itemPics.size() > 0){
				FlawAdapter adapter = new FlawAdapter(this, itemPics);
				int px = ViewUtil.Dp2Px(this, 85f);
				int line = itemPics.size()%4;
				if(line > 0)
					line = itemPics.size()/4 + 1;
				else
					line = itemPics.size()/4;
				gv.getLayoutParams().height = px*line;
				gv.setAdapter(adapter);
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Both values are AES-encrypted before posting. The reply arrives as WASHING_SUC or ERR, and
	 * the dialog shown here is dismissed by whichever handler branch runs next.
	 */
	private void comfirmingDefectIsWashing(String status, String id){
		try{
			pdShowing();
			JSONObject jb = new JSONObject();
			jb.put("DefectSureStatus", AES.Encrypt(status));
			jb.put("OrderProductDetailID", AES.Encrypt(id));
			String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).order_DEFECTCONFIRM;
			HttpUtils.doPostByThread(url, WASHING_SUC, ERR, handler, jb);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the logistics screen for the same order and closes this one, so back does not
		// return here.
		case R.id.right_text:
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("order_id", orderId);
			IntentUtil.start_activity(this, LogisticsActivity.class, map);
			finish();
			break;
		case R.id.back_text:
			finish();
			break;
		}
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				pdDismiss();
				checkProgress(false);
				getAllData(msg.obj+"");
				break;
			case ERR:
				pdDismiss();
				checkProgress(false);
				showToast(R.string.load_err);
				break;
			case WASHING_SUC:
				// The wait dialog stays up on success, because the following SUC reply from
				// loadData dismisses it.
				parseWashingData(msg.obj+"");
				break;
			}
		};
	};
	
	private void parseWashingData(String json){
		try{
			JSONObject jb = new JSONObject(json);
			// On success the detail is requested again so the item's new status and SelectDesc are
			// rendered.
			if("true".equals(jb.getString("IsSuccess"))){
				datas.clear();
				loadData();
			}else{
				pdDismiss();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only an IsSuccess of "true" fills the screen. Any other reply, or a parse error, leaves the
	 * content visible but unfilled, since checkProgress(false) has already run.
	 */
	private void getAllData(String json) {
		try {
			Map<String, String> map = JsonUtils.parseJson(json);
			if("true".equals(map.get("IsSuccess"))){
				JSONObject jb = new JSONObject(map.get("ReturnObject"));
				datas = JsonUtils.jsonToMap(jb);
				setViewValue(datas);
				// The m_MyOrderDetCat string is the JSON array of categories that initData turns
				// into rows.
				List<Map<String, Object>> prolists = getProDuctlist(datas.get("m_MyOrderDetCat") + "");
				initData(prolists);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewValue(Map<String, Object> map){
		receive_name.setText(map.get("ReceiveName") + "");
		receive_moible.setText(map.get("Mobile") + "");
		receive_address.setText(map.get("RAddress") + "");
		count.setText(map.get("TotalCount") + "件");
		money.setText("￥" + map.get("TotalPrice"));
	}
	
	/**
	 * Converts a JSON array text into one map per element. An element that is not an object causes
	 * a ClassCastException, and text that is not an array causes a JSONException.
	 */
	private List<Map<String, Object>> getProDuctlist(String json) throws Exception{
		List<Map<String, Object>> lists = new ArrayList<Map<String,Object>>();
		JSONArray jsonArray = new JSONArray(json);
		for(int i=0; i<jsonArray.length(); i++){
			JSONObject jb =(JSONObject) jsonArray.get(i);
			Map<String, Object> map = JsonUtils.jsonToMap(jb);
			lists.add(map);
		}
		return lists;
	}

	private void loadData() {
		final String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).order_DETAILS + 
				userCode + "/" + orderId;
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}
	
}
