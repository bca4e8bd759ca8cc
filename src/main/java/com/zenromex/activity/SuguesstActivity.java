/*
 * Feedback form: the user enters a phone number and a message, which are validated, then the login
 * state is checked. The user code, phone and message are AES-encrypted into a JSON body and posted
 * on a background thread. The result comes back to the handler as message SUC or ERR. On a
 * server-reported success it opens SuggestResultActivity and closes itself; otherwise it shows the
 * server's ReturnString.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.UserData;

import org.json.JSONObject;

public class SuguesstActivity extends BaseActivity {

	@ViewInject(R.id.back_text)
	private TextView	back_text;
	@ViewInject(R.id.title_text)
	private TextView	title;
	@ViewInject(R.id.input_mobile)
	private EditText	mobile_et;
	@ViewInject(R.id.input_sugesst)
	private EditText	suguesst_et;
	@ViewInject(R.id.sumbit_suguesst)
	private TextView	sumbit;
	@ViewInject(R.id.suguesst_pic)
	private ImageView	pic;

	/**
	 * Filled by checkLogin just before the request body is built, so it always holds the current
	 * stored code at submit time.
	 */
	private String		userCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suguesst_activity);
		ViewUtils.inject(this);

		setViewAttiburte();
	}

	/**
	 * 设置视图内容
	 */
	private void setViewAttiburte() {

		title.setText("意见反馈");
		back_text.setBackgroundResource(R.drawable.btn_back);
		String mobile = UserData.getUserMobile(this);
		// "NO" is the marker UserData returns here when no phone is stored, so the field is only
		// prefilled with a real number.
		if (!"NO".equals(mobile)) {
			mobile_et.setText(mobile);
		}
		pic.setImageBitmap(getBitmap(R.drawable.suggest_top, 1, 50));//设置顶部图片
	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.sumbit_suguesst)
	private void sumbit(View v) {// 提交
		sumbitSuggest();
	}

	/**
	 * 判定所有的条件
	 */
	private void sumbitSuggest() {
		// The && short-circuits, so invalid input only shows a toast and never redirects to the
		// login screen.
		if (checkChar() && checkLogin()) {// 条件都满足就去提交信息
				pdShowing();//显示dialog
				try {
					String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).sumbit_SUGESST;
					JSONObject jb = new JSONObject();
					jb.put("UserCode", AES.Encrypt(userCode));
					jb.put("Mobile", AES.Encrypt(""+mobile_et.getText()));
					jb.put("Info", AES.Encrypt(""+suguesst_et.getText()));
					// SUC and ERR become the message codes the handler switches on when the post
					// completes or fails.
					HttpUtils.doPostByThread(url, SUC, ERR, handler, jb);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	private boolean checkLogin() {
		userCode = UserData.getUserCode(this);
		if ("NO".equals(userCode)) {
			IntentUtil.start_activity(this, LoginActivity.class);
			return false;
		}
		return true;
	}

	/**
	 * 判定输入框的值是否合法
	 */
	private boolean checkChar() {
		// An empty message fails the length check and shows the prompt toast.
		if (suguesst_et.getText() != null && suguesst_et.getText().toString().length() >= 1) {// 用户是否输入意见
			// The concatenation with "" turns the Editable into a String for the phone-format
			// check.
			if (mobile_et.getText() != null && StringUtil.isCellphone(""+mobile_et.getText())) {// 是否输入手机号码并且是否判定规则
				return true;
			} else {
				showToast("您输入的手机号码有误");
			}
		} else {
			showToast("请您输入您的宝贵意见");
		}
		return false;
	}

	/**
	 * Message codes shared by the post call and the handler; they must stay distinct.
	 */
	private final int	SUC	= 0;
	private final int	ERR	= 1;
	private Handler		handler	= new Handler() {

									@Override
									public void handleMessage(final Message msg) {
										switch (msg.what) {
											case SUC:
												pdDismiss();
												try {
													// The server reply arrives in msg.obj and is parsed
													// as JSON; IsSuccess is compared as the string
													// "true", so any other value goes to the error
													// toast.
													JSONObject jb = new JSONObject(msg.obj + "");
													if ("true".equals(jb.getString("IsSuccess"))) {
														IntentUtil.start_activity(SuguesstActivity.this, SuggestResultActivity.class);
														finish();
													} else {
														showToast(jb.getString("ReturnString"));
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												break;
											// A transport failure only hides the progress dialog
											// and shows no message to the user.
											case ERR:
												pdDismiss();
												break;

											default:
												break;
										}
									};
								};
}
