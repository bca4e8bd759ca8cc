/*
 * Shows an invite page with a banner image and the user's mobile number, and lets the user share a
 * personal invite link through the WeChat SDK, either to a single chat or to the timeline, or open
 * a dialog listing the invite rules. Views are bound by xUtils annotation injection in onCreate.
 * The link is built once there by appending the stored user code to the base url, and both share
 * handlers read that same url field.
 */
package com.zenromex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.InviteFriendRuleAdapter;
import com.zenromex.dialog.InviteFriendDialog;
import com.zenromex.unit.UserData;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 邀请好友
 * 
 */
public class InviteFriendsActivity extends BaseActivity {
	
	/**
	 * Each annotated field is filled by ViewUtils.inject in onCreate, so none of them may be used
	 * before that call runs.
	 */
	@ViewInject(R.id.invite_top_pic)
	private ImageView iv;
	@ViewInject(R.id.user_coude_mobile)
	private TextView accout_mobile;
	@ViewInject(R.id.invite_rule)
	private TextView invite_rule;
	@ViewInject(R.id.invite_friend)
	private LinearLayout invite_friend;
	@ViewInject(R.id.invite_friends)
	private LinearLayout invite_friends;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.right_text)
	private TextView right_text;
	
	private InviteFriendDialog dialog;
	private String userCode;
	
	private String TEXT = "领钱啦！支付时可用红包抵扣！示例应用，取洗送一步到位！";
	private String TITLE = "衣服一键搞定！我们在用示例应用，送红包邀你一起来~";
    /**
     * This is the base share link. onCreate appends the user code to it once, so a user code of A1
     * gives a link that ends with usercode=A1.
     */
    private String url="http://share.example/act2015/redenvelope/default.aspx?usercode=";
    
    private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		ViewUtils.inject(this);
		userCode=UserData.getUserCode(this);
		// The append happens once per activity instance, after the user code is read. A null user
		// code would be appended as the text "null" by string concatenation.
		url+=userCode;
		setViewAttribte();
		iv.setImageBitmap(getBitmap(R.drawable.invite_top_pic_2 , 1, 0));
		accout_mobile.setText("奖励将转入示例应用账户 "+UserData.getUserMobile(this));
	}
	
	private void setViewAttribte(){
		title.setText("邀请好友");
		back_text.setBackgroundResource(R.drawable.btn_back);
		accout_mobile.setText("奖励将装入示例平台账户"+UserData.getUserMobile(this));
	}
	
	@OnClick(R.id.back_text)
	private void back(View view){
		finish();
	}
	
	@OnClick(R.id.invite_friend)
	private void invirteFriend(View view){
		//邀请好友
		sendMsgWeiXin(true);
	}
	
	@OnClick(R.id.invite_friends)
	private void invirteFriends(View view) {
		//邀请朋友圈
		sendMsgWeiXin(false);
	}
	
	private void sendMsgWeiXin(boolean isFriend){
		// A new API handle is created and registered on every share tap and kept in api. The same
		// id string is passed to both calls.
		api=WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
	    api.registerApp("YOUR_WEIXIN_APP_ID");
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = TITLE;
		msg.description = TEXT;
		
		//设置缩略图
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.weixin_ic);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction tag for this request, so each
		// tap gets its own tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// true sends to a single chat and false posts to the timeline.
		req.scene = isFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		api.sendReq(req);
		
	}
	
	@OnClick(R.id.invite_rule)
	private void invirteRule(View view) {
		//规则
		dialog = new InviteFriendDialog(this);
		dialog.show();
		ListView lv = (ListView) dialog.findViewById(R.id.invite_rule_lv);
		Button cancel = (Button)dialog.findViewById(R.id.invite_rule_cancel);
		// The rows of the rule list come from InviteFriendRuleAdapter, which is given this
		// activity as its context.
		InviteFriendRuleAdapter adapter = new InviteFriendRuleAdapter(this);
		lv.setAdapter(adapter);
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//关闭dialog
				dialog.dismiss();
			}
		});
	}

}
