/*
 * Hosts three bottom tabs (home, my orders, mine) and swaps the matching fragment into
 * main_fragment when a tab is tapped. Views are bound by xUtils annotations, so ViewUtils.inject
 * must run before setViewAttribute touches them. The order and mine tabs first check the stored
 * user code and open the login screen instead when it is "NO". Fragments get helpers from here: a
 * shared progress dialog, a dial action, a return to home and a no-network view. Location is
 * stopped on pause and stop.
 */
package com.zenromex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.PdDialog;
import com.zenromex.fragment.HomeFragment;
import com.zenromex.fragment.MineFragemt;
import com.zenromex.fragment.MyOrderFragment;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.UserData;

public class MainMenuActivity extends FragmentActivity {
	
	public static final String TAG = "MainMenuActivity";
	
	public int loactionCount = 0;
	
	@ViewInject(R.id.home_tab)
    private LinearLayout home_tab;
	@ViewInject(R.id.order_tab)
	private LinearLayout order_tab;
	@ViewInject(R.id.about_tab)
	private LinearLayout about_tab;
	
	@ViewInject(R.id.home_icon)
	private TextView home_icon;
	@ViewInject(R.id.order_icon)
	private TextView order_icon;
	@ViewInject(R.id.about_icon)
	private TextView about_icon;
	
	@ViewInject(R.id.home_text)
	private TextView home_txt;
	@ViewInject(R.id.order_text)
	private TextView order_txt;
	@ViewInject(R.id.obout_text)
	private TextView about_txt;
	
	public HomeFragment home;                                 //主业界面
	private MyOrderFragment myOrder;
	private MineFragemt mine;                                 //关于界面
	private PdDialog pd;
	
	private String userCode;                                                    //登陆与否状态
	private long exitTime = 0;                                                  //退出时时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		ViewUtils.inject(this);
		
		setViewAttribute();
		loactionCount = 0;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	//设置组件的属性
    private void setViewAttribute(){
    	pd = new PdDialog(this);
    	// Not cancelable, so the back key cannot close the dialog; pdDismiss closes it.
    	pd.setCancelable(false);
    	
    	// Each fragment is created once and reused, so handlerSwitchUI can tell the tabs apart by
    	// reference.
    	home = new HomeFragment();
    	myOrder = new MyOrderFragment();
    	mine = new MineFragemt();
    
		handlerSwitchUI(home);                                              //默认选中主页
	}
    
    @OnClick(R.id.home_tab)
    private void selectHome(View v){
    	handlerSwitchUI(home);
    }

    @OnClick(R.id.order_tab)
	private void selectOrder(View v){
    	if(checkLogin()){
    		handlerSwitchUI(myOrder);
    	}
	}
	
	@OnClick(R.id.about_tab)
	private void selectMore(View v){
		if(checkLogin()){
			handlerSwitchUI(mine);
		}
	}
	
	//情况下面字体颜色
	private void setTextColors(){
		home_icon.setBackgroundResource(R.drawable.home_up);
		order_icon.setBackgroundResource(R.drawable.home_order_up);
		about_icon.setBackgroundResource(R.drawable.mine_up);
		
		home_txt.setTextColor(getResources().getColor(R.color.text_999999));
		about_txt.setTextColor(getResources().getColor(R.color.text_999999));
		order_txt.setTextColor(getResources().getColor(R.color.text_999999));
	}
	
	//下面滑动组件转换UI界面
	public  void handlerSwitchUI(Fragment frg) {
		// Resets all three tabs to the unselected look first, then highlights the tab whose
		// fragment is frg by identity; any fragment that is neither mine nor myOrder highlights
		// home. The chosen fragment then replaces whatever is in main_fragment.
		setTextColors();
		if (frg != null) {
			if (frg == mine) {
				about_txt.setTextColor(getResources().getColor(R.color.tobar_bg));
				about_icon.setBackgroundResource(R.drawable.mine_down);
			}else if(frg==myOrder){
				order_txt.setTextColor(getResources().getColor(R.color.tobar_bg));
				order_icon.setBackgroundResource(R.drawable.home_order_down);
			}else {
				home_txt.setTextColor(getResources().getColor(R.color.tobar_bg));
				home_icon.setBackgroundResource(R.drawable.home_down);
			}
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment,frg).commit();
    }
	
	//监听Android 返回键，两次退出程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean falg = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Two back presses within 2000 ms exit. For example, a first press at 10000 ms with
			// exitTime 0 gives 10000 > 2000, so a toast shows and exitTime becomes 10000; a press
			// at 11500 gives 1500, so the activity finishes and the process exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// In this branch the back key is consumed, so the default back handling does not run.
			falg = true;
		} else {
			falg = super.onKeyDown(keyCode, event);
		}
		
		return falg;
	}
	
	//检查是否登陆
	private boolean checkLogin(){
		boolean falg=true;
		
		userCode= UserData.getUserCode(this);
		// A stored user code of "NO" means no one is signed in; the login screen opens and the
		// caller skips the tab switch.
		if("NO".equals(userCode)){
			IntentUtil.start_activity(this, LoginActivity.class);
			falg=false;
		}
		
		return falg;
	}
	
	/**
	 * Both dialog helpers check the current state first, so repeated calls do nothing.
	 */
	public void pdDismiss(){
    	if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
    }
    
    public void pdShowing(){
    	if (pd != null && !pd.isShowing()) {
			pd.show();
		}
    }
    
    public void tel(){
    	Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"400-000-0000"));  
    	startActivity(callIntent);
    }
    
    public void ToHome(){
    	handlerSwitchUI(home);
    }
    
    //没有网络显示视图
  	public void addNetWorkView(LinearLayout net_work, View.OnClickListener listener) {
  		View view = LayoutInflater.from(this).inflate(R.layout.net_no_working, null);
  		ImageView icon = (ImageView) view.findViewById(R.id.net_no_work);
  		icon.setOnClickListener(listener);
  		net_work.removeAllViews();
  		net_work.addView(view);
  		net_work.setVisibility(View.VISIBLE);
  	}
  	
  	protected void onStop() {
  		super.onStop();
  		// stopLocation runs on both pause and stop; any exception is printed and ignored so the
  		// lifecycle call still completes.
  		try {
			home.stopLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
  	}
  	
  	protected void onPause() {
  		super.onPause();
  		try {
			home.stopLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
  	}
  	
}
