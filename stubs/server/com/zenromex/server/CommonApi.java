/*
 * Part of the backend stand-in: feedback, common questions, notices, and the static content the
 * answers point at (images, web pages, the app package).
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

class CommonApi {
	/** Id, Question, answer (literal "\n" pairs become line breaks in the app). */
	static final String[][] QUESTIONS = {
			{ "1", "如何下单？", "在首页选择服务，选好衣物件数后提交订单，并选择取件时间和地址即可。" },
			{ "2", "包月洗包含哪些服务？", "包月洗一个月内可召唤6次上门取送，\\n每次件数不限。\\n未用完的次数可转赠好友。" },
			{ "3", "多久可以洗好送回？", "一般在取件后72小时内送回，\\n遇节假日顺延。" },
			{ "4", "如何联系客服？", "拨打客服电话400-000-0000，服务时间9:00-21:00。" } };

	/** Seeded notices, newest first; more than one page of ten. */
	static final int NOTICES = 15;

	static void register(final StubServer s) {
		final Store st = s.store;
		s.route(StubServer.pathOf("URL_User_Feedback"), r -> {
			JSONObject b = r.json();
			String info = Crypto.dec(b.opt("Info"));
			if (info == null || info.trim().isEmpty())
				return StubServer.fail("请您输入您的宝贵意见");
			st.feedbacks.add(new JSONObject().put("UserCode", Crypto.dec(b.opt("UserCode")))
					.put("Mobile", Crypto.dec(b.opt("Mobile"))).put("Info", info).put("CreateTime", OrderApi.now()));
			return StubServer.ok(null);
		});
		s.route(StubServer.pathOf("URL_Common_QuestionList"), r -> {
			JSONArray a = new JSONArray();
			for (String[] q : QUESTIONS)
				a.put(new JSONObject().put("Id", q[0]).put("Question", q[1]));
			return StubServer.ok(a);
		});
		s.route(StubServer.pathOf("URL_Common_Answer"), r -> {
			for (String[] q : QUESTIONS)
				if (q[0].equals(r.arg(0)))
					return StubServer.ok(q[2]);
			return StubServer.fail("暂无该问题的解答");
		});
		// Path: {uc}/2/{page}/{size}, pages from 1.
		s.route(StubServer.pathOf("URL_Common_NoticeMsgList"), r -> {
			int page = Integer.parseInt(r.arg(2)), size = Integer.parseInt(r.arg(3));
			JSONArray a = new JSONArray();
			Calendar c = Calendar.getInstance();
			for (int i = 1; i <= NOTICES; i++) {
				if (i > (page - 1) * size && i <= page * size)
					a.put(notice(st, i, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime())));
				c.add(Calendar.DAY_OF_MONTH, -1);
			}
			return StubServer.ok(a);
		});
		s.route("img", r -> png(r.arg(0) == null ? "img" : r.arg(0)));
		s.route("page", r -> {
			String name = r.arg(0) == null ? "page" : r.arg(0);
			return "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
					+ "</h1><p>" + st.base + "page/" + name + "</p></body></html>";
		});
		s.route("download/app.apk", r -> "PK\u0003\u0004 placeholder app package".getBytes(StandardCharsets.UTF_8));
	}

	/** Notice i: the first links to a server page, the second opens a screen of the app, the rest are text. */
	private static JSONObject notice(Store st, int i, String time) throws Exception {
		JSONObject o = new JSONObject().put("MsgTitle", "系统通知" + i).put("MsgContent", "这是第" + i + "条通知的内容。")
				.put("CreateTime", time).put("URLType", "0").put("ClickURL", "");
		if (i == 1)
			o.put("MsgTitle", "充值有礼").put("URLType", "1").put("ClickURL", st.base + "page/notice1");
		if (i == 2)
			o.put("MsgTitle", "常见问题更新").put("URLType", "2").put("ClickURL", "com.zenromex.activity.CommonQuestionActivity");
		return o;
	}

	/** A small solid PNG, its colour taken from the name. */
	static byte[] png(String name) throws Exception {
		BufferedImage im = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 60, 40);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}
}
