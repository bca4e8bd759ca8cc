/*
 * Part of the backend stand-in: cities (open or not, subscriptions, the user's city) and the home
 * screen's banners and service categories.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

class CityApi {
	/** CityCode, CityName, open flag, the home categories served there. */
	static final String[][] CITIES = { { "110100", "北京市", "YES", "1,2,3,4" }, { "310100", "上海市", "YES", "1,2,3" },
			{ "440100", "广州市", "NO", "" }, { "440300", "深圳市", "NO", "" } };

	/** CategoryID, CategoryName, Remark, IsNew, image, NextPageUrl. */
	static final String[][] CATEGORIES = {
			{ "1", "按件洗", "衣物按件计价，免费上门取送", "0", "cat_piece", "com.zenromex.activity.PieceActivity" },
			{ "2", "包月洗", "一个月6次上门取送，不限件数", "1", "cat_month", "com.zenromex.activity.BookMonthBNoOrderWashing" },
			{ "3", "洗车垫", "脚垫深度清洗，可代为储存", "0", "cat_car", "com.zenromex.activity.CarLinerActivity" },
			{ "4", "洗鞋", "运动鞋、皮鞋、靴子专业清洗", "1", "cat_shoe", "com.zenromex.activity.WashingShoeActvity" } };

	static String[] city(String code) {
		for (String[] c : CITIES)
			if (c[0].equals(code))
				return c;
		return null;
	}

	static String categoryName(String id) {
		for (String[] c : CATEGORIES)
			if (c[0].equals(id))
				return c[1];
		return null;
	}

	/** Whether the city is open and offers the category (any category when id is null). */
	static boolean serves(String cityCode, String categoryId) {
		String[] c = city(cityCode);
		return c != null && "YES".equals(c[2]) && (categoryId == null || ("," + c[3] + ",").contains("," + categoryId + ","));
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		s.route(StubServer.pathOf("URL_Address_CityIsOpen"), r -> {
			String name = r.arg(0) == null ? "" : r.arg(0);
			String[] found = null;
			for (String[] c : CITIES)
				if (c[1].equals(name) || c[1].equals(name + "市"))
					found = c;
			return StubServer.ok(new JSONObject().put("IsOpening", Crypto.enc(found == null ? "NO" : found[2]))
					.put("CityName", Crypto.enc(found == null ? name : found[1]))
					.put("CityCode", Crypto.enc(found == null ? "" : found[0])));
		});
		s.route(StubServer.pathOf("URL_City_CityInfo"), r -> {
			JSONArray open = new JSONArray(), closed = new JSONArray();
			for (String[] c : CITIES) {
				if ("YES".equals(c[2]))
					open.put(new JSONObject().put("CityName", c[1]).put("CityCode", c[0]).put("IsOpening", c[2]));
				else
					closed.put(new JSONObject().put("CityName", c[1]).put("CityCode", c[0]));
			}
			return StubServer.ok(new JSONObject().put("CityListOpening", open).put("CityListNotOpening", closed));
		});
		s.route(StubServer.pathOf("URL_City_SubscribeCity"), r -> {
			JSONObject b = r.json();
			String code = Crypto.dec(b.opt("CityCode")), mobile = Crypto.dec(b.opt("Mobile"));
			if (city(code) == null)
				return StubServer.fail("城市不存在");
			if (mobile == null || !mobile.matches("1\\d{10}"))
				return StubServer.fail("请输入正确的手机号码");
			st.subscriptions.add(new JSONObject().put("UserCode", Crypto.dec(b.opt("UserCode"))).put("CityCode", code)
					.put("Mobile", mobile));
			return StubServer.ok(null);
		});
		s.route(StubServer.pathOf("URL_City_CityChange"), r -> {
			JSONObject b = r.json();
			String code = Crypto.dec(b.opt("CityCode"));
			if (!serves(code, null))
				return StubServer.fail("该城市暂未开通");
			JSONObject user = st.users.get(Crypto.dec(b.opt("UserCode")));
			if (user != null)
				user.put("CityCode", code);
			return StubServer.ok(Crypto.enc(st.base));
		});
		// Banners: a server page (no login), a page that needs login, a screen of the app.
		s.route(StubServer.pathOf("URL_ACT_HomeAct"), r -> {
			JSONArray a = new JSONArray();
			a.put(banner(st, "banner_guide", "0", "1", st.base + "page/guide", "新用户指南"));
			a.put(banner(st, "banner_gift", "1", "1", st.base + "page/gift?typeID=2", "充值有礼"));
			a.put(banner(st, "banner_rule", "0", "0", "com.zenromex.activity.ServiceRuleActivity", "包月洗规则"));
			return StubServer.ok(a);
		});
		// Path: {versionCode}/{CityCode}/2; the categories the city offers.
		s.route(StubServer.pathOf("URL_Product_ProClassList"), r -> {
			JSONArray a = new JSONArray();
			for (String[] c : CATEGORIES)
				if (serves(r.arg(1), c[0]))
					a.put(new JSONObject().put("CategoryID", c[0]).put("CategoryName", c[1]).put("Remark", c[2])
							.put("IsNew", c[3]).put("IndexUrl", st.base + "img/" + c[4] + ".png").put("NextPageUrl", c[5]));
			return StubServer.ok(a);
		});
	}

	private static JSONObject banner(Store st, String image, String needLogin, String isStatic, String page, String title)
			throws Exception {
		return new JSONObject().put("appIndexImage", st.base + "img/" + image + ".png").put("IsNeedLogin", needLogin)
				.put("IsStatic", isStatic).put("PageUrl", page).put("Title", title);
	}
}
