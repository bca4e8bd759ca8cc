/*
 * Shows the user's account summary (balance, coupon count and invited-user count) and opens the
 * pay, balance-detail, coupon and invite screens. Both onResume and a pull-down refresh call
 * loadAccountData, which asks AsyncTaskUnit to fetch the account JSON and report back to the
 * handler with SUC or ERR as the message code. On SUC the handler closes any running pull-down,
 * stamps a new refresh time and fills the text views through josnParse. On ERR it shows a network
 * view whose click listener reloads, or only a toast when the network is up.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.NetworkUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的账户  
 *
 */
public class AccountActivity extends BaseActivity implements PullDownScrollView.RefreshListener{
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.accout_mobile)
	private TextView account_mobile;
	@ViewInject(R.id.account_balance)
	private TextView account_balance;
	@ViewInject(R.id.account_coupon_count)
	private TextView coupon_count;
	@ViewInject(R.id.account_invite_count)
	private TextView invite_count;
	@ViewInject(R.id.net_work)
	private LinearLayout net_work;
	@ViewInject(R.id.refresh_root)  
	private PullDownScrollView mPullDownScrollView;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.account_pay_)
	private LinearLayout to_pay;
	@ViewInject(R.id.account_coupon_)
	private LinearLayout to_coupon;
	@ViewInject(R.id.account_invite_)
	private LinearLayout to_invite;
	@ViewInject(R.id.account_pay_detail)
	private LinearLayout pay_detail;
	
	/**
	 * Read once in onCreate and appended to the account URL, so it must be set before onResume
	 * triggers the first load.
	 */
	private String userCode;
	
	/**
	 * Message codes handed to AsyncTaskUnit; the handler switches on msg.what against these two
	 * values.
	 */
	private final int SUC=0;
	private final int ERR=99;
	
	/**
	 * Set by onRefresh so the handler knows a pull-down header is open and must be closed with
	 * finishRefresh.
	 */
	private boolean isRefresh=false;
	/**
	 * Formatted as "yyyy-MM-dd HH:mm" and shown in the pull-down header as the last refresh time.
	 */
	private String refreshDate="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_account);
		ViewUtils.inject(this);
		userCode=UserData.getUserCode(this);
		refreshDate=DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		setViewAttribute();
	}
	@Override
	protected void onResume() {
		super.onResume(); 
		// Loading here rather than in onCreate refreshes the figures each time the user comes
		// back, for example from the pay screen.
		loadAccountData();
	}
	/**
	 * 设置值
	 */
	private void setViewAttribute() {
		title.setText("我的账户");
		back_text.setBackgroundResource(R.drawable.btn_back);
		mPullDownScrollView.setRefreshListener(this);     
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));  
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate); 
		account_mobile.setText(UserData.getUserMobile(this));
	}
	
	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	@OnClick(R.id.account_pay_)
	private void goToPay(View v){
		IntentUtil.start_activity(this, PayCardActivity.class);
	}
	@OnClick(R.id.account_pay_detail)
	private void goToPayDetail(View v){
		IntentUtil.start_activity(this, BalanceActivity.class);
	} 
	@OnClick(R.id.account_coupon_)
	private void goToMyCoupon(View v){
		Map<String, Object> map=new HashMap<String,Object>();
		// Sends the extra select_coupons with the value "NO" through IntentUtil's map form.
		map.put("select_coupons","NO");
		IntentUtil.start_activity(this, MyCouponsActivity.class,map);
	} 
	
	@OnClick(R.id.account_invite_)
	private void inviteFriend(View v){
		IntentUtil.start_activity(this, InviteFriendsActivity.class);
	} 

	
	
	/**
	 * 数据展示
	 */
	private void josnParse(String json){
		try {
			JSONObject jb=new JSONObject(json);
			// IsSuccess is read as a string and compared with "true". ReturnObject is itself a
			// JSON string that JsonUtils turns into a map.
			if("true".equals(jb.getString("IsSuccess"))){
				Map<String, Object>map= JsonUtils.getDataMap(jb.getString("ReturnObject"));
				// Values are concatenated as they come; for example, AvailableBalance 12.5 shows
				// "￥12.5" and CouponCount 3 shows "3张".
				account_balance.setText("￥"+map.get("AvailableBalance"));
				coupon_count.setText(map.get("CouponCount")+"张");
				invite_count.setText(map.get("UserCount")+"人");
			}else{
				showToast(jb.getString("ReturnString"));
			} 
		} catch (Exception e) {
			// Parse failures are only printed, so the views keep their previous text.
			e.printStackTrace();
		}
	
	} 
	
	/**
	 * 加载账户数据
	 */
	private void loadAccountData(){
		// URL = stored server address + account path + user code.
		String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).my_ACCOUNT+userCode; 
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR); 
	}
	  
	/**
	 * handler 
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC: 
				net_work.setVisibility(View.GONE);
				if(isRefresh){ 
					// The header receives the previous refreshDate, because the new time is stored
					// only on the next line.
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				refreshDate=DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				josnParse(msg.obj+""); 
				break;
			case ERR:
				if(isRefresh){ 
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				// Separates "no connection", which shows a retry view, from a server failure with
				// the network up, which hides that view and toasts.
				if(!NetworkUtils.isNetworkAvailable(AccountActivity.this)){
					addNetWorkView(net_work, netWorkListener);
				}else{
					net_work.setVisibility(View.GONE);
					showToast(R.string.load_err);
				} 
				break;

			default:
				break;
			}
		};
	};
	/**
	 * 重新加载
	 */
	private View.OnClickListener netWorkListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			// Retry from the no-network view repeats the same request.
			loadAccountData();
		}
	};
	
	/**
	 * 刷新数据
	 */
	@Override
	public void onRefresh(PullDownScrollView view) {
		// Marks the load as pull-driven so the handler closes the header when the response
		// arrives.
		isRefresh=true;
		loadAccountData();
	}   
	
	
}
