/*
 * Hosts the order-detail and logistics fragments in one container and swaps them with two tab
 * buttons. Each switch restyles the tabs and sets the title and header background. It also owns a
 * progress dialog that cannot be dismissed by the user, with public show and dismiss calls.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenromex.dialog.PdDialog;
import com.zenromex.fragment.LogisticsFragment;
import com.zenromex.fragment.OrderDetailsFragment;

/**
 * 订单详情主业接面，包含订单详情和物流状态两个页面
 * 
 * @packgename com.zenromex.activity
 * @file OrderDetailsMainActivity.java
 */
public class OrderDetailsMainActivity extends FragmentActivity implements
		View.OnClickListener {
	private TextView back_text, title_text, show_logistics, show_orderDetails;
	private LinearLayout change_group;
	private PdDialog pd;
	/**
	 * Both fragments are created once in setViewAttibrite and reused, so switching back replaces
	 * the container with the same instance.
	 */
	private OrderDetailsFragment orderDetailsFragment;
	private LogisticsFragment logisticsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_deatils_menu);
		findViewById();
	}

	private void findViewById() {
		back_text = (TextView) findViewById(R.id.back_text);
		title_text = (TextView) findViewById(R.id.title_text);
		show_logistics = (TextView) findViewById(R.id.order_logistics);
		show_orderDetails = (TextView) findViewById(R.id.order_details);
		change_group = (LinearLayout) findViewById(R.id.order_change_orderInfor);
		setViewAttibrite();
	}

	/**
	 * Sets the colour of the tab strip's container together with the page title.
	 */
	public void changeGroupBackGroudAndTitle(int color, String title) {
		change_group.setBackgroundColor(color);
		title_text.setText(title);
	}

	private void setViewAttibrite() {
		pd = new PdDialog(this);
		pd.setCancelable(false);
		title_text.setText("订单详情");
		orderDetailsFragment = new OrderDetailsFragment();
		logisticsFragment = new LogisticsFragment();
		handlerSwitchUI(orderDetailsFragment);
		show_logistics.setOnClickListener(this);
		show_orderDetails.setOnClickListener(this);
		back_text.setOnClickListener(this);
	}

	/**
	 * Only the logistics fragment gets the logistics styling, compared by identity; any other
	 * fragment gets the order-detail styling with a white header.
	 */
	public void handlerSwitchUI(Fragment frg) {
		// replace removes whichever fragment is in the container before adding the new one, so
		// only one page is ever attached.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_fragment, frg).commit();
		if (frg == logisticsFragment) {
			show_orderDetails.setTextColor(getResources().getColor(
					R.color.tobar_bg));
			show_logistics.setTextColor(getResources().getColor(R.color.white));
			show_orderDetails.setBackgroundResource(R.drawable.order_left_up);
			show_logistics.setBackgroundResource(R.drawable.order_right_down);
			changeGroupBackGroudAndTitle(
					getResources().getColor(R.color.bg_0288cd), "物流状态");
		} else {
			changeGroupBackGroudAndTitle(
					getResources().getColor(R.color.white), "订单详情");
			show_orderDetails.setTextColor(getResources().getColor(R.color.white));
			show_logistics.setTextColor(getResources().getColor(
					R.color.tobar_bg));
			show_orderDetails.setBackgroundResource(R.drawable.order_left_down);
			show_logistics.setBackgroundResource(R.drawable.order_right_up);
		}
	}

	/**
	 * Guarded by isShowing, so repeated calls to either method leave the dialog's state unchanged.
	 */
	public void pdDismiss() {
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	public void pdShowing() {
		if (!pd.isShowing()) {
			pd.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		case R.id.order_details:
			handlerSwitchUI(orderDetailsFragment);
			break;
		case R.id.order_logistics:
			handlerSwitchUI(logisticsFragment);
			break;

		default:
			break;
		}

	}
}
