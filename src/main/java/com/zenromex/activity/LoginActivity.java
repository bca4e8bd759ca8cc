/*
 * Logs a user in with a mobile number and a four-character SMS code. A tap on the get-code control
 * posts the AES-encrypted number to the server. On success it starts a 60-second countdown thread
 * and listens for incoming SMS so the code can be filled in automatically. The login tap posts the
 * encrypted number, the encrypted city code and the code. On success it saves the returned user
 * code and mobile, sets the message alias and closes. Network replies and countdown ticks all
 * reach the single Handler as messages keyed by the what constants, so the views are updated on
 * the main thread.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.reciver.SMSReceiver;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.UserData;

import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener ,Runnable{
	/**
	 * This is the broadcast action for incoming SMS. It is matched by the filter built in
	 * registerReceiver.
	 */
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/** 网络请求数据成功 */
	private final int GET_SUC = 0;
	/** 网络请求数据失败 */
	private final int GET_ERR = 99;
	/** 登录成功 */
	private final int LOGIN_SUC = 1;
	/** 登录失败 */
	private final int LOGIN_ERR = 98;
	/** 计时开始 */
	private final int TIME_STAR = 2;
	/** 计时结束 */
	private final int TIME_END = 3;

	private TextView title;
	private TextView back_text;
	private EditText user_mobile;
	private EditText auth_code;
	private Button login;
	private TextView getCode;
	
	private PackageManager pm;

	private String mobile;
	private String code;

	/**
	 * Seconds left in the countdown. The timer thread writes it and the handler reads it when
	 * showing the countdown text.
	 */
	private int millise = 60;
	private SMSReceiver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_avtivity);
		findViewById();
	}

	private void findViewById() {
		title = (TextView) findViewById(R.id.title_text);
		back_text = (TextView) findViewById(R.id.back_text);

		user_mobile = (EditText) findViewById(R.id.login_moible);
		auth_code = (EditText) findViewById(R.id.login_auth_code);
		login = (Button) findViewById(R.id.login_login);
		getCode = (TextView) findViewById(R.id.login_getCode);
		
		pm=getPackageManager();

		registerReceiver();

		setViewAttribute();

	}

	// 注册广播接受者
	private void registerReceiver() {
		smsReceiver = new SMSReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION);
		// Integer.MAX_VALUE gives this receiver the highest filter priority among the
		// ordered-broadcast receivers for this action.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, intentFilter);
	}
	
	/**
	 * Both RECEIVE_SMS and READ_SMS must be granted to the package "com.zenromex.activity".
	 */
	private boolean checkMsgPermission(){
		return receiveMsgPermission() && readMsgPermission();
	}
	
	private boolean receiveMsgPermission(){
		return pm.checkPermission("android.permission.RECEIVE_SMS", "com.zenromex.activity") == PackageManager.PERMISSION_GRANTED;
	}
	
	private boolean readMsgPermission(){
		return pm.checkPermission("android.permission.READ_SMS", "com.zenromex.activity") == PackageManager.PERMISSION_GRANTED;
	}

	private void setViewAttribute() {
		title.setText("登录");
		back_text.setBackgroundResource(R.drawable.btn_back);
		back_text.setOnClickListener(this);
		login.setOnClickListener(this);
		getCode.setOnClickListener(this);

		auth_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Login is enabled only when the mobile is valid and the code is exactly four
				// characters long. checkMobile also refreshes the mobile field as a side effect.
				if (checkMobile() && s.length()==4) {
					login.setClickable(true);
					login.setBackgroundResource(R.drawable.btn_login);
				} else {
					login.setClickable(false);
					login.setBackgroundResource(R.drawable.bule_b2def5_white_box);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		user_mobile.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// This applies the same rule as the code watcher, plus an explicit check that the
				// new number text is 11 characters long.
				if (checkMobile() && s.length()==11 && auth_code.getText().length()==4) {
					login.setClickable(true);
					login.setBackgroundResource(R.drawable.btn_login);
				} else {
					login.setClickable(false);
					login.setBackgroundResource(R.drawable.bule_b2def5_white_box);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_text:
			finish();
			break;
		case R.id.login_getCode:
			sumbitGetCode();
			break;
		case R.id.login_login:
			sumbitLogin();
			break;
		default:
			break;
		}

	}

	/**
	 * 向服务器请求验证码
	 */
	private void sumbitGetCode() {
		if (checkMobile()) {
			pdShowing();
			try {
				String url = UserData.getIp(this)
						+ HttpUrlUnit.getInstance(this).get_CODE;
				JSONObject jb = new JSONObject();
				// Only the number is encrypted in this request. The login request also encrypts
				// the city code but sends the code as typed.
				jb.put("Mobile", AES.Encrypt(mobile));
				// GET_SUC or GET_ERR comes back to handler, and both cases close the progress
				// dialog opened above.
				HttpUtils.doPostByThread(url, GET_SUC, GET_ERR, handler, jb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			MyToast.showToast(this, "输入的有机号码有误，核对后重新输入");
		}
	}

	/**
	 * 向服务器提交登录请求
	 */
	private void sumbitLogin() {
		if (checkMobile()) {
			if (checkAuthCode()) {
				pdShowing();
				try {
					String url = UserData.getIp(this)+ HttpUrlUnit.getInstance(this).user_LOGIN;
					JSONObject jb = new JSONObject();
					jb.put("Mobile", AES.Encrypt(mobile));
					jb.put("CityCode", AES.Encrypt(UserData.getCityCode(this)));
					jb.put("Code", code);
					jb.put("SourceID", "2");
					HttpUtils.doPostByThread(url, LOGIN_SUC, LOGIN_ERR, handler,jb);
				} catch (Exception e) {

				}
			}
		} else {
			MyToast.showToast(this, "号码有误，核对后重新输入");
		}
	}

	/**
	 * 验证手机号是否合规
	 */
	private boolean checkMobile() {
		// The text is stored in mobile as a side effect, so the request methods send the same
		// number that was just validated.
		mobile = user_mobile.getText().toString();
		return StringUtil.isCellphone(mobile);
	}

	/**
	 * 检验验证码
	 */
	private boolean checkAuthCode() {
		boolean isCode;
		code = auth_code.getText().toString();
		// getText().toString() does not return null, so the length check decides. Any four
		// characters pass, whether or not they are digits.
		if (code != null && code.length() == 4) {
			isCode = true;
		} else {
			MyToast.showToast(this, "请输入收到的验证码");
			isCode = false;
		}
		return isCode;
	}

	private void star() {
		// The count restarts at 60. The first tick shows 59, and the 61st tick takes it to -1 and
		// sends TIME_END, about 60 seconds after the first tick.
		millise = 60;
		state = true;
		new Thread(this).start();
	}
	
	private boolean state=true;

	@Override
	public void run() {
		// Each pass sends one message and then sleeps one second. The loop stops only after the
		// handler clears state on TIME_END.
		while(state){
			try {
				millise--;
				if (millise < 0) {
					handler.obtainMessage(TIME_END).sendToTarget();
				} else {
					// TIME_STAR carries millise as its obj, but the handler shows the millise
					// field instead.
					handler.obtainMessage(TIME_STAR, millise).sendToTarget();
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**从消息中截取验证码*/
	private String cutCodeFromMessage(String msg){
		// For a message such as "code (1234) ok" this returns "1234". The listener checks
		// beforehand that "(" comes before the first ")".
		return msg.substring(msg.indexOf("(")+1, msg.indexOf(")"));
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_SUC:
				pdDismiss();
				try {
					// The reply is parsed into a flat string map, and success requires IsSuccess
					// to equal the text "true".
					Map<String, String> map = JsonUtils.parseJson(msg.obj + "");
					if ("true".equals(map.get("IsSuccess"))) {
						// 验证码获取成功
//						监听用户手机短信
						smsReceiver.setOnReceivedMessageListener(msMessageListener);
						star();
					} else {
//						获取验证码失败
						MyToast.showToast(LoginActivity.this,map.get("ReturnString"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case LOGIN_SUC:
				pdDismiss();
				try {
					Map<String, String> map = JsonUtils.parseJson(msg.obj + "");
					if ("true".equals(map.get("IsSuccess"))) {
						// ReturnObject holds a JSON string. A missing UserCode or Mobile makes
						// getString throw, the exception is caught below, and the screen stays
						// open.
						JSONObject jsonObject=new JSONObject(map.get("ReturnObject"));

						UserData.UpdateUserCode(LoginActivity.this,jsonObject.getString("UserCode"), jsonObject.getString("Mobile"));
						
						// The user data is saved first, then the alias is set with the same user
						// code, and only then does the screen close.
						WelcomeActivity.setMsgAlia(LoginActivity.this,jsonObject.getString("UserCode"));
						
						finish();
					} else {
						MyToast.showToast(LoginActivity.this,map.get("ReturnString"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case GET_ERR:
				pdDismiss();
				MyToast.showToast(LoginActivity.this, R.string.load_err);
				break;
			case LOGIN_ERR:
				pdDismiss();
				MyToast.showToast(LoginActivity.this, "登录失败");
				break;

			case TIME_STAR:
				// Get-code stays unclickable while the countdown runs, so another code request
				// cannot be made until TIME_END.
				getCode.setClickable(false);
				getCode.setText(millise + " 秒");
				break;
				
			case TIME_END:
				getCode.setText("重新获取");
				getCode.setClickable(true);
				// Clearing state ends the timer thread's loop once its current sleep finishes.
				state=false;
				break;

			default:
				break;
			}
		};
	};

	private SMSReceiver.MessageListener msMessageListener=new SMSReceiver.MessageListener() {
		
		@Override
		public void onReceived(String message) {
			// Only a message with "(" before its first ")" holds a code; others are left alone.
			if (message!=null && message.length()>1 && message.indexOf("(")>=0 && message.indexOf(")")>message.indexOf("(")) {
				auth_code.setText(cutCodeFromMessage(message));
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pairs with the registration done in registerReceiver during setup and runs on every
		// destroy.
		unregisterReceiver(smsReceiver);
	}

}
