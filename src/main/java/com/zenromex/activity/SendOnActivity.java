/*
 * Shows how many uses and days remain on a monthly service order and lets the user give it away by
 * text message or by a share link. The remaining count is fetched on create, on pull-to-refresh
 * and after a successful gift. All network replies come back to one Handler keyed by msg.what. The
 * text path checks the mobile number, posts an encrypted gift order, then offers to continue or
 * leave. The share path posts the encrypted order id and passes the returned id to ShareWeiXin,
 * with isFriend chosen by which dialog row was tapped.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.SendOnMsgDialog;
import com.zenromex.dialog.SendOnWeiXinDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.ShareWeiXin;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendOnActivity extends BaseActivity implements PullDownScrollView.RefreshListener {

	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.refresh_root)
	private PullDownScrollView mPullDownScrollView;
	@ViewInject(R.id.send_on_weixin)
	private LinearLayout send_on_weixin;
	@ViewInject(R.id.send_on_msg)
	private LinearLayout send_on_msg;
	@ViewInject(R.id.send_on_serivce_count)
	private TextView service_count;
	@ViewInject(R.id.send_on_serivce_day)
	private TextView service_validity;
	private LinearLayout weixin_friends, weixin;
	private Button canel_w_dialog, cancel_btn, smbit_btn, think_btn;
	private SendOnWeiXinDialog wDialog;
	/**
	 * Message codes for handler: 0 is the count reply, 1 the text-gift reply, 3 and 4 the two
	 * share replies, and 99 any request failure.
	 */
	private final int GET_SEND_INFO_SUC = 0, SEND_FOR_MSG = 1, ERR = 99, FRIENDS = 3, WEIXIN = 4, sendCount = 1;
	/**
	 * userCode and serviceId come from UserData and the "m_order_id" extra and go into every
	 * request; refreshDate holds the time of the previous successful load, shown when a refresh
	 * finishes.
	 */
	private String userCode, serviceId, sendOrderId, refreshDate = "";
	private int serviceCount;
	/**
	 * Set by the first pull-to-refresh and never cleared, so every later load, including the
	 * reload after a gift, also calls finishRefresh.
	 */
	private boolean isRefresh = false;
	@ViewInject(R.id.right_text)
	private TextView right_text;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_on_activity);
		ViewUtils.inject(this);
		userCode = UserData.getUserCode(this);
		serviceId = getIntent().getStringExtra("m_order_id");
		// Format yyyy-MM-dd HH:mm; a start at 14:05 shows a last refresh time ending in "14:05".
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		setViewAttribute();
		pdShowing();
		// The progress dialog shown just before is dismissed by the handler on either the count
		// reply or the error code.
		loadSendCountData();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setViewAttribute() {
		title.setText("转赠");
		back_text.setBackgroundResource(R.drawable.btn_back);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate);
	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		this.finish();
	}

	@OnClick(R.id.send_on_weixin)
	private void sendOnForweixin(View v) {
		// 转赠微信
		showSendWeiXinDialog();
	}

	@OnClick(R.id.send_on_msg)
	private void sendOnForMsg(View v) {
		// 转赠短信
		showSendOnMsgDialog();
	}

	private void showSendWeiXinDialog() {
		wDialog = new SendOnWeiXinDialog(this);
		wDialog.show();
		canel_w_dialog = (Button) wDialog.findViewById(R.id.month_dialog_cancel);
		weixin_friends = (LinearLayout) wDialog.findViewById(R.id.send_to_friend);
		weixin = (LinearLayout) wDialog.findViewById(R.id.send_to_weixin);

		canel_w_dialog.setOnClickListener(wDialogCanle);
		// Both rows post the same request and differ only in the what code; the handler turns
		// FRIENDS into isFriend true and WEIXIN into false.
		setWeiXinOnClickListener(weixin_friends, FRIENDS);
		setWeiXinOnClickListener(weixin, WEIXIN);
	}

	private void setWeiXinOnClickListener(LinearLayout wexin, final int what) {
		wexin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					pdShowing();
					String url = UserData.getIp(SendOnActivity.this) + HttpUrlUnit.getInstance(SendOnActivity.this).send_ORDER;
					// The share dialog stays open after posting; only its cancel button closes it.
					HttpUtils.doPostByThread(url, what, ERR, handler, changOrderInfoToJsonForWeixin());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void showSendOnMsgDialog() {
		// A new dialog is built on each tap; its EditTexts are kept in input_msg and input_mobile
		// so sumbitOSendOn can read them after the dialog is cancelled.
		msgDialog = new SendOnMsgDialog(this);
		msgDialog.show();
		cancel_btn = (Button) msgDialog.findViewById(R.id.month_dialog_cancel);
		smbit_btn = (Button) msgDialog.findViewById(R.id.send_msg_sending);
		think_btn = (Button) msgDialog.findViewById(R.id.send_msg_think);
		input_msg = (EditText) msgDialog.findViewById(R.id.send_input_msg);
		input_mobile = (EditText) msgDialog.findViewById(R.id.send_input_mobile);

		cancel_btn.setOnClickListener(msgDialogCanle);
		// The think button shares the cancel listener and only closes the dialog.
		think_btn.setOnClickListener(msgDialogCanle);
		smbit_btn.setOnClickListener(msgDialogSumbit);
	}

	private View.OnClickListener wDialogCanle = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			wDialog.cancel();
		}
	};
	private SendOnMsgDialog msgDialog = null;
	private EditText input_mobile, input_msg;
	private View.OnClickListener msgDialogCanle = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			msgDialog.cancel();
		}
	};
	private View.OnClickListener msgDialogSumbit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog is cancelled before submitting, but its field values are still read
			// through input_mobile and input_msg.
			msgDialog.cancel();
			sumbitOSendOn();
		}
	};
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The previous refreshDate is shown first and then replaced by the current time for
			// the next refresh.
			case GET_SEND_INFO_SUC:// 获取转赠次数成功回调
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				}
				refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				parseJson(msg.obj + "");
				pdDismiss();
				break;
			case SEND_FOR_MSG:// 短信发送请求回调
				sumbitSendOnResult(msg.obj + "");
				break;
			case ERR:// 返回异常
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
				}
				pdDismiss();
				MyToast.showToast(SendOnActivity.this, R.string.load_err);
				break;
			case FRIENDS:// 朋友圈分享
				pasersoGetShareId(msg.obj + "", true);
				pdDismiss();
				break;
			case WEIXIN:// 分享给朋友
				pdDismiss();
				pasersoGetShareId(msg.obj + "", false);
				break;
			default:
				break;
			}
		};

	};
	private String TEXT = "好友送你包月洗服务，免费上门取送，去拿啦！", TITLE = "一键召唤绅士宅配，还送洗衣篮！净净洗衣，尊重你的每件衣服。";

	private void pasersoGetShareId(String json, boolean isFriend) {
		try {
			JSONObject jb = new JSONObject(json);
			// ReturnObject is passed as the share id to ShareWeiXin, together with TITLE, TEXT and
			// the icon resource.
			if ("true".equals(jb.getString("IsSuccess"))) {
				ShareWeiXin.sendMsgWeiXin(this, jb.getString("ReturnObject"), TITLE, TEXT, R.drawable.weixin_ic, isFriend);

			} else {
				MyToast.showToast(this, jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * 解析获取到的次数及有效天数
	 */
	private void parseJson(String json) {
		try {
			// RemainCount must parse as an integer, otherwise the exception is only logged and
			// neither label changes; RemainDay is shown as received. A null or empty map shows the
			// failure toast instead.
			Map<String, Object> map = JsonUtils.jsonToNextMap(json);
			if (map != null && map.size() > 0) {
				serviceCount = Integer.parseInt(map.get("RemainCount") + "");
				service_count.setText("所购服务，还剩" + serviceCount + "次");
				service_validity.setText("距服务到期，还有" + map.get("RemainDay") + "天");
			} else {
				showToast("获取转赠信息失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * 提交转赠短信发送请求结果回调
	 */
	private void sumbitSendOnResult(String result) {
		try {
			JSONObject jb = new JSONObject(result);
			if ("true".equals(jb.getString("IsSuccess"))) {
				showToast("转赠成功");
				// leftOnclick closes the screen; rightOnclick reloads the counts for another gift,
				// and that reload runs without a progress dialog.
				showMyDialog("提示", "已转赠", "返回", "继续转赠", true, new MyDialogOnClickLister() {

					@Override
					public void rightOnclick() {
						myDialog.dismiss();

						loadSendCountData();
					}

					@Override
					public void leftOnclick() {
						myDialog.dismiss();
						finish();
					}
				});
			} else {
				showToast(jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * 提交 转赠短信
	 */
	private void sumbitOSendOn() {
		try {
			// checkMobile shows its own toast and returns null for an invalid number, so nothing
			// is sent; changOrderInfoToJSON calls it again to get the value.
			if (checkMobile(input_mobile) != null) {
				pdShowing();
				String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).send_ON_ORDER;
				HttpUtils.doPostByThread(url, SEND_FOR_MSG, ERR, handler, changOrderInfoToJSON());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 转赠用户信息封装成JSON
	 */
	private JSONObject changOrderInfoToJsonForWeixin() throws JSONException {
		JSONObject jb = new JSONObject();
		jb.put("UserCode", AES.Encrypt(userCode));
		// ClientType is sent as "2", encrypted like the other fields.
		jb.put("ClientType", AES.Encrypt("2"));
		jb.put("MOrderID", AES.Encrypt(serviceId));

		return jb;
	}

	/*
	 * 转赠短信用户信息封装成JSON
	 */
	private JSONObject changOrderInfoToJSON() throws JSONException {
		JSONObject jb = new JSONObject();
		JSONObject giftOrder = new JSONObject();

		giftOrder.put("UserCode", AES.Encrypt(userCode));
		giftOrder.put("MOrderID", AES.Encrypt(serviceId));
		giftOrder.put("Mobile", AES.Encrypt(checkMobile(input_mobile)));
		// Each request gifts exactly one use.
		giftOrder.put("GiftCount", AES.Encrypt("1"));
		giftOrder.put("Msg", AES.Encrypt(getSendmsg(input_msg)));
		// The gift fields are nested under m_GiftOrder, while the share request sends its fields
		// at the top level.
		jb.put("m_GiftOrder", giftOrder);

		return jb;
	}

	/*
	 * 检查手机号码是否合法
	 * 
	 * @param input_mobile
	 * 
	 * @return mobile or null
	 */
	private String checkMobile(EditText input_mobile) {
		String mobile = input_mobile.getText().toString();
		// Validity is decided by StringUtil.isCellphone on the text as typed, without trimming.
		if (!StringUtil.isCellphone(mobile)) {
			showToast("请您输入正确的手机号码");
			mobile = null;
		}

		return mobile;
	}

	/*
	 * 获取发送短信备注
	 * 
	 * @param input_msg
	 * 
	 * @return msg
	 */
	private String getSendmsg(EditText input_msg) {
		String msg;
		if (input_msg.getText().toString() != null && input_msg.getText().toString().length() > 0) {
			msg = input_msg.getText().toString();
		} else {
			msg = "";
		}
		return msg;
	}

	/*
	 * 获取转赠次数及有效天数
	 */
	private void loadSendCountData() {
		// The ids are appended as path segments after the get_SEND_COUNT prefix; user U1 and order
		// M9 give a URL ending in U1/M9.
		String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).get_SEND_COUNT + userCode + "/" + serviceId;
		AsyncTaskUnit.getStringFormService(handler, url, GET_SEND_INFO_SUC, ERR);

	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Marks loads as refreshes so the handler closes the pull-down header on a reply or an
		// error.
		isRefresh = true;
		loadSendCountData();
	}

}
