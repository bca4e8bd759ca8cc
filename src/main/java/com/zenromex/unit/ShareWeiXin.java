/*
 * Sends one web page link through the WeChat SDK. It registers the app id, wraps url, title and
 * description in a media message with a thumbnail decoded from a drawable resource, and sends it
 * to the chosen scene.
 */
package com.zenromex.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 分享网页到微信
 */
public class ShareWeiXin {

	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";

	/**
	 * @param url 分享的网页地址
	 * @param title 标题
	 * @param description 描述
	 * @param thumbResId 缩略图
	 * @param isTimeline true分享到朋友圈，false分享给微信好友
	 */
	public static void sendMsgWeiXin(Context context, String url, String title, String description,
			int thumbResId, boolean isTimeline) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID);
		api.registerApp(APP_ID);
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;

		//设置缩略图
		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), thumbResId);
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds is the transaction tag that identifies this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// isTimeline picks the moments feed; otherwise the message goes to a single chat.
		req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
