/*
 * Confirmation screen shown after feedback is submitted: it injects its views with xUtils, gives
 * the back button its icon and sets the title text. Each of the three buttons (back, more, home)
 * closes the screen with finish().
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SuggestResultActivity extends BaseActivity{

	@ViewInject(R.id.back_text)
	private TextView	back_text;
	@ViewInject(R.id.back_mroe)
	private TextView	back_more;
	@ViewInject(R.id.back_home)
	private TextView	back_home;
	@ViewInject(R.id.title_text)
	private TextView	title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest_result);
		ViewUtils.inject(this);

		setViewAttribute();
	}

	private void setViewAttribute() {
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("提交成功");
	}

	/**
	 * Finishing returns to whatever activity sits below in the back stack, since the feedback
	 * screen has already closed itself.
	 */
	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.back_mroe)
	private void backMore(View v) {
		finish();
	}

	@OnClick(R.id.back_home)
	private void backHome(View v) {
		finish();
	}

}
