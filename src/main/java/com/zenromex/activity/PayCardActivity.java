/*
 * Hosts two top-up screens, online payment and prepaid card, swapping a fragment in one container
 * when either tab is tapped. ViewUtils.inject binds the annotated fields and click methods, so it
 * must run after setContentView and before setViewAttriubte touches those fields. Both fragment
 * instances are created once and reused on every switch, and the online tab is shown first. A
 * non-cancelable progress dialog is exposed through pdShowing and pdDismiss.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.PdDialog;
import com.zenromex.fragment.PayCardFragment;
import com.zenromex.fragment.PayOnLineFragment;

public class PayCardActivity extends FragmentActivity {
	@ViewInject(R.id.title_text)
	private TextView title;
	
	@ViewInject(R.id.back_text)
	private TextView back_text;
	
	@ViewInject(R.id.pay_on_line)
	private TextView left_text;
	
	@ViewInject(R.id.pay_binding_card)
	private TextView right_text;
	
	private PayOnLineFragment payOnline;
	private PayCardFragment payCard;
	
	private PdDialog pd;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay_card);
		ViewUtils.inject(this);
		setViewAttriubte();
		
	}
	
	/**
	 * 设置其它必要的属性
	 */
	private void setViewAttriubte() {
		back_text.setBackgroundResource(R.drawable.btn_back);
		payOnline = new PayOnLineFragment();
		payCard = new PayCardFragment();
		handlerSwitchUI(payOnline);
		setTitle("在线充值");
		pd = new PdDialog(this);
		pd.setCancelable(false);
	}
	
	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}
	
	@OnClick(R.id.pay_on_line)
	private void chooseOnline(View v) {
		// Restyles both tabs so the online tab looks selected, then swaps the fragment and the
		// title.
		left_text.setBackgroundResource(R.drawable.order_left_down);
		right_text.setBackgroundResource(R.drawable.order_right_up);
		left_text.setTextColor(this.getResources().getColor(R.color.white));
		right_text.setTextColor(this.getResources().getColor(R.color.tobar_bg));
		handlerSwitchUI(payOnline);
		setTitle("在线充值");
	}
	
	@OnClick(R.id.pay_binding_card)
	private void choosePayCard(View v) {
		left_text.setBackgroundResource(R.drawable.order_left_up);
		right_text.setBackgroundResource(R.drawable.order_right_down);
		left_text.setTextColor(this.getResources().getColor(R.color.tobar_bg));
		right_text.setTextColor(this.getResources().getColor(R.color.white));
		handlerSwitchUI(payCard);
		setTitle("充值卡充值");
	}

	//用fragment来替代view
	private void handlerSwitchUI(Fragment frg){
		FragmentManager fm = getSupportFragmentManager();
		// replace removes whichever fragment is in the container; commit schedules the change
		// rather than applying it at once.
		fm.beginTransaction().replace(R.id.pay_fragment, frg).commit();
		
	}
	
	/**
	 * 设置title
	 * @param text
	 */
	private void setTitle(String text){
		this.title.setText(text);
	}
	
	/**
	 * Both helpers check the dialog's state first, so repeated calls are harmless.
	 */
	public void pdDismiss(){
		if(pd.isShowing())
		pd.dismiss();
	}
	
	public void pdShowing(){
		if(!pd.isShowing())
		pd.show();
	}
	
}
