/*
 * Part of the backend stand-in: coupons. A seeded catalogue of codes, each bound to a user once;
 * a coupon is usable while unused, in its dates, for its categories and above its minimum amount.
 */
package com.zenromex.server;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CouponApi {

	/** The codes anyone may redeem: OLD2014 is out of date, WX8 is for piece washing paid by WeChat or Alipay only. */
	static void seed(Store st) {
		try {
			add(st, "HX2015", "新用户专享券", 10, 0, "", "全部服务", "2015-01-01", "2030-12-31", "1", "");
			add(st, "HX5", "满30元减5元", 5, 30, "", "全部服务", "2015-01-01", "2030-12-31", "1", "");
			add(st, "WX8", "微信支付宝专享券", 8, 0, "1", "按件洗", "2015-01-01", "2030-12-31", "0", "6,7");
			add(st, "OLD2014", "年末回馈券", 20, 0, "", "全部服务", "2014-01-01", "2014-12-31", "1", "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void add(Store st, String code, String name, double money, double min, String typeIds,
			String cats, String start, String end, String balance, String payIds) throws Exception {
		st.coupons.put(code, new JSONObject().put("CouponCode", code).put("CouponName", name).put("CouponMoney", money)
				.put("MinMoney", min).put("TypeIDs", typeIds).put("CategoryNames", cats).put("StartDate", start)
				.put("EndDate", end).put("CityNames", "全国通用").put("IsCanUseBalance", balance).put("BindPayMethodIds", payIds));
	}

	/** The user's bound coupons {CouponCode, Used, UsedOn}. */
	static List<JSONObject> bound(Store st, String uc) {
		List<JSONObject> l = st.userCoupons.get(uc);
		if (l == null)
			st.userCoupons.put(uc, l = new ArrayList<JSONObject>());
		return l;
	}

	private static boolean expired(JSONObject c) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return today.compareTo(c.optString("StartDate")) < 0 || today.compareTo(c.optString("EndDate")) > 0;
	}

	/** Unused and in date; with a type, also for that category and at least its minimum amount. */
	static boolean usable(Store st, JSONObject row, String typeId, double amount) {
		JSONObject c = st.coupons.get(row.optString("CouponCode"));
		if (row.optBoolean("Used") || expired(c))
			return false;
		return typeId == null || (("," + c.optString("TypeIDs") + ",").contains("," + typeId + ",") || c.optString("TypeIDs").isEmpty())
				&& amount >= c.optDouble("MinMoney");
	}

	/** The user's bound coupon with that code if it is usable for that category and amount, else null. */
	static JSONObject usableRow(Store st, String uc, String code, String typeId, double amount) {
		for (JSONObject row : bound(st, uc))
			if (row.optString("CouponCode").equals(code) && usable(st, row, typeId, amount))
				return row;
		return null;
	}

	private static JSONObject show(Store st, JSONObject row, boolean usable) throws Exception {
		JSONObject c = new JSONObject(st.coupons.get(row.optString("CouponCode")).toString());
		double money = c.getDouble("CouponMoney");
		String label = row.optBoolean("Used") ? "已使用" : expired(c) ? "已过期" : usable ? "可使用" : "不满足使用条件";
		return c.put("CategoryName", label).put("IsUsable", usable ? "1" : "0")
				.put("ShowMoney", money == (long) money ? String.valueOf((long) money) : String.valueOf(money)).put("ShowSuffix", "元");
	}

	/** Usable ones first, largest first; with all, the rest follow greyed. */
	private static List<JSONObject> list(Store st, String uc, String typeId, double amount, boolean all) throws Exception {
		List<JSONObject> yes = new ArrayList<JSONObject>(), no = new ArrayList<JSONObject>();
		for (JSONObject row : bound(st, uc)) {
			if (usable(st, row, typeId, amount)) {
				int i = 0;
				double m = st.coupons.get(row.optString("CouponCode")).optDouble("CouponMoney");
				while (i < yes.size() && yes.get(i).optDouble("CouponMoney") >= m)
					i++;
				yes.add(i, show(st, row, true));
			} else if (all)
				no.add(show(st, row, false));
		}
		yes.addAll(no);
		return yes;
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		seed(st);

		s.route(StubServer.pathOf("URL_User_MyCoupon"), r -> StubServer.ok(StubServer.array(list(st, r.arg(0), null, 0, true))));

		s.route(StubServer.pathOf("URL_User_BindCoupon"), r -> {
			JSONObject b = r.json();
			String uc = OrderApi.plain(b, "UserCode"), code = OrderApi.plain(b, "CouponCode");
			code = code == null ? "" : code.trim().toUpperCase();
			if (!st.users.containsKey(uc))
				return StubServer.fail("请先登录");
			JSONObject c = st.coupons.get(code);
			if (c == null)
				return StubServer.fail("优惠券码不存在");
			if (expired(c))
				return StubServer.fail("该优惠券已过期");
			for (JSONObject row : bound(st, uc))
				if (row.optString("CouponCode").equals(code))
					return StubServer.fail("您已兑换过该优惠券");
			bound(st, uc).add(new JSONObject().put("CouponCode", code).put("Used", false).put("BindTime", OrderApi.now()));
			return StubServer.ok(null);
		});

		// {m_AvailableCouponPram:{UserCode,TypeID,ProPrice,...}}: how many fit this order-to-be, as a bare integer
		s.route(StubServer.pathOf("URL_User_UsableCouponCardCount"), r -> {
			JSONObject p = r.json().optJSONObject("m_AvailableCouponPram");
			double price;
			try {
				price = Double.parseDouble(OrderApi.plain(p, "ProPrice"));
			} catch (Exception e) {
				price = 0;
			}
			return StubServer.ok(list(st, OrderApi.plain(p, "UserCode"), OrderApi.plain(p, "TypeID"), price, false).size());
		});

		// coupons for an order: DEFAULT the usable ones (best first), MORE all the user's unused ones
		s.route(StubServer.pathOf("URL_User_AvailableCoupon"), r -> {
			JSONObject b = r.json();
			String uc = OrderApi.plain(b, "UserCode");
			JSONObject o = OrderApi.own(st, uc, OrderApi.plain(b, "OrderID"));
			if (o == null)
				return StubServer.fail("订单不存在");
			List<JSONObject> l = list(st, uc, o.optString("OrderCategoryID"), OrderApi.due(o, "1"), "MORE".equals(OrderApi.plain(b, "GetType")));
			for (int i = l.size() - 1; i >= 0; i--)
				if ("已使用".equals(l.get(i).optString("CategoryName")) || "已过期".equals(l.get(i).optString("CategoryName")))
					l.remove(i);
			return StubServer.ok(StubServer.array(l));
		});
	}
}
