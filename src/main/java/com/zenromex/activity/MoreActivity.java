package com.zenromex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.tool.ScreenManager;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.UserData;

/**
 * Menu screen linking to the coupon, account, feedback, FAQ, about and agreement pages, plus a
 * logout row. Signed-in state comes from UserData's user code, where "NO" means signed out.
 * onResume caches that code in userCode, and checkLogin reads only the cached value. The account
 * row opens the login screen instead when the user is signed out. Logging out clears the stored
 * data, rereads the code and hides the logout row.
 */
public class MoreActivity extends BaseActivity {
	@ViewInject(R.id.more_bigger)
	private RelativeLayout bigger;                      //我的优惠券
	@ViewInject(R.id.more_account)
	private RelativeLayout account;                     //我的账户
	@ViewInject(R.id.more_guesstion)
	private RelativeLayout guesstion;                   //建议反馈 
	@ViewInject(R.id.more_question)
	private RelativeLayout question;                    //常见问题
	@ViewInject(R.id.more_about)
	private RelativeLayout about;                       //关于我们
	@ViewInject(R.id.more_agreement)
	private RelativeLayout agreement;                   //服务协议
	@ViewInject(R.id.more_loginout)
	private RelativeLayout loginout;                    //退出登录
	
	@ViewInject(R.id.title_text)
	private TextView title;                                
	@ViewInject(R.id.back_text)
	private TextView back_text;
	
	private String userCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		// Registers this screen on ScreenManager's activity stack.
		ScreenManager.getScreenManager().pushActivity(this);
		ViewUtils.inject(this);
		
		setAttrobute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so that a login done in another screen is seen by checkLogin
		// when the user returns.
		userCode=UserData.getUserCode(this);
	}

	private void setAttrobute(){
		title.setText("我要更多");
		back_text.setText("大连");
		
		// The logout row's visibility is set only here and in loginout, so a login made after this
		// screen was created does not show it.
		if("NO".equals(UserData.getUserCode(this))){
			loginout.setVisibility(View.GONE);
		}else{
			loginout.setVisibility(View.VISIBLE);
		}
	}
	
	//检查登陆状态
	private boolean checkLogin(){
		boolean falg=true;
		if("NO".equals(userCode)){
			falg=false;
		}
		return falg;
	}
	
	//我的优惠券,去 MyBiggertActivity 页面
	@OnClick(R.id.more_bigger)
	private void goTobigger(View v){
		IntentUtil.start_activity(this, MyBiggertActivity.class);
	}
	
	//我的账户,去 AccountActivity 页面
	@OnClick(R.id.more_account)
	private void goToAccount(View v){
		
			// Uses the code cached by onResume or loginout, not a fresh read.
			if(checkLogin()){
				IntentUtil.start_activity(this, AccountActivity.class);
			}else{
				IntentUtil.start_activity(this, LoginActivity.class);
			}
			
	}

	//建议反馈,去 SuguesstActivity 页面
	@OnClick(R.id.more_guesstion)
	private void goToGuesstion(View v){
		IntentUtil.start_activity(this, SuguesstActivity.class);
	}

	//常见问题,去 CommonQuestionActivity 页面
	@OnClick(R.id.more_question)
	private void goToQuesstion(View v){
		IntentUtil.start_activity(this, CommonQuestionActivity.class);
	}
	
	//关于我们,去 AboutActivity 页面
	@OnClick(R.id.more_about)
	private void goToAboutUs(View v){
		IntentUtil.start_activity(this, AboutActivity.class);
	}
	
	//服务协议,去 UserAgreementActivity 页面
	@OnClick(R.id.more_agreement)
	private void goToAgreement(View v){
		IntentUtil.start_activity(this, UserAgreementActivity.class);
	}
	
	//退出登录
	@OnClick(R.id.more_loginout)
	private void loginout(View v){
		UserData.clearData(this);
		// Rereads the code after clearing so later checkLogin calls see the signed-out state, and
		// the account row then leads to login.
		userCode=UserData.getUserCode(this);
		loginout.setVisibility(View.GONE);
	}
	
}
