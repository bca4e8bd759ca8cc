/*
 * Shows the user's available balance and a list of income and expense entries fetched from the
 * server. onCreate binds the annotated views, reads the user code, sets the title and calls
 * loadBalanceData. That method shows the spinner and requests a URL built from the stored server
 * address, a path from HttpUrlUnit and the user code. The JSON reply reaches the listener, which
 * fills the balance text and the list. The handler gets SUC or ERR and either reveals the content
 * or shows a retry view or an error toast.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.BalanceAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.NetworkUtils;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {

	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.net_work)
	private LinearLayout net_work;
	@ViewInject(R.id.balance_has_data)
	private LinearLayout has_data;
	@ViewInject(R.id.balance_num)
	private TextView balance;
	@ViewInject(R.id.item_progressBar)
	private LinearLayout progress;
	@ViewInject(R.id.balance_list)
	private ListView listView;
	
	/**
	 * Read once in onCreate and appended to every request URL, retries included.
	 */
	private String userCode;
	private BalanceAdapter adapter;
	
	/**
	 * Both are compile-time constants, which lets the handler's switch use them as case labels;
	 * they are passed to AsyncTaskUnit as the success and failure codes.
	 */
	private final int SUC=0;
	private final int ERR=99;
	
	/**
	 * Holds the last parsed detail list; it is null when parsing the details failed.
	 */
	private List<Map<String, Object>> datas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_detail);
		ViewUtils.inject(this);
		userCode=UserData.getUserCode(this);
		
		setViewAttribute();
		loadBalanceData();
	}
	
	private void setViewAttribute(){
		title.setText("收支明细");
		back_text.setBackgroundResource(R.drawable.btn_back);
	}
	
	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				net_work.setVisibility(View.GONE);
				showProgress(false);
				break;
			case ERR:
				// With no network the tap-to-retry view is shown; otherwise the retry view is
				// hidden and a load-error toast appears.
				if(!NetworkUtils.isNetworkAvailable(BalanceActivity.this))
				{
					addNetWorkView(net_work,netWorkListener);
				}else{
					net_work.setVisibility(View.GONE);
					showToast(R.string.load_err);
				}
				break;	
			}
		};
	};
	
	/**
	 * Swaps spinner and content, and also hides the network view on every call, so starting a
	 * retry clears the old error view.
	 */
	private void showProgress(boolean isShow){
		net_work.setVisibility(View.GONE);
		if(isShow){
			progress.setVisibility(View.VISIBLE);
			has_data.setVisibility(View.GONE);
		}else{
			progress.setVisibility(View.GONE);
			has_data.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A new adapter is built on each successful load, replacing the previous list contents.
	 */
	private void initData(List<Map<String, Object>> datas){
		net_work.setVisibility(View.GONE);
		adapter=new BalanceAdapter(this, datas);
		listView.setAdapter(adapter);
	}
	
	private View.OnClickListener netWorkListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadBalanceData();
		}
	}; 

	//解析Json数据
	private List<Map<String, Object>> jsonParseBalanceDetal(String json){
		// Each array element is turned into its string form and parsed by JsonUtils.getDataMap
		// into one map, so three entries give three maps. An empty array gives an empty list, and
		// any parse error returns null rather than a partial list.
		try {
			List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
			try {
				JSONArray jsonArray = new JSONArray(json);
				for (int i = 0; i < jsonArray.length(); i++) {
					Map<String, Object> map = JsonUtils.getDataMap(""+ jsonArray.get(i));
					lists.add(map);
				}
			} catch (Exception e) {
				return null;
			}
			return lists;
		} catch (Exception e) {
			return null;
		}
	}
	
	//获取收支明细数据
	private void loadBalanceData(){
		showProgress(true);
		// Server address + interface path + user code; the user code goes last with no separator
		// added here.
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).balance_DETIAL+userCode;
		AsyncTaskUnit.getStringFormServiceDoLister(handler, url, SUC, ERR, listener);
	}
	
	private AsyncTaskListener listener=new AsyncTaskListener() {
		
		@Override
		public void disposeToString(String result) {
			try {
				JSONObject response=new JSONObject(result);
				// IsSuccess is compared as a string; any other value skips the update but still
				// hides the spinner below.
				if("true".equals(response.getString("IsSuccess")))
				{
					JSONObject jb=new JSONObject(""+response.get("ReturnObject"));	
					// Prefixes the yuan sign, e.g. AvailableBalance "12.50" shows as "￥12.50".
					balance.setText("￥"+jb.getString("AvailableBalance"));
					datas=jsonParseBalanceDetal(jb.getString("M_PaymentDetails"));
					initData(datas);
				}
				showProgress(false);
			} catch (Exception e) {
				// A malformed reply is only logged, and the showProgress(false) call above is
				// skipped in that case.
				e.printStackTrace();
			}
		}
		
		// Left empty; this screen reads the reply only through disposeToString.
		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
			
		}
	};
}
