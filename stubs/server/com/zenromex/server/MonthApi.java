/*
 * Part of the backend stand-in: monthly washing packages. A package starts when its purchase order
 * (category "2") is paid, gives 6 calls within its month; each pickup call makes a service order,
 * each gift to a friend takes one call and gives the friend a one-call gifted package.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

class MonthApi {

	/** Called when a package purchase order becomes paid. */
	static void activate(Store st, JSONObject o) throws Exception {
		String start = o.optString("StartDate");
		if (start.isEmpty())
			start = LocalDate.now().toString();
		String end = o.optString("EndDate");
		if (end.isEmpty())
			end = LocalDate.parse(start).plusMonths(1).toString();
		st.packages.add(new JSONObject().put("MOrderID", o.optString("OrderID")).put("UserCode", o.optString("UserCode"))
				.put("TypeID", "1").put("Total", 6).put("Used", 0).put("StartDate", start).put("EndDate", end)
				.put("Calls", new JSONArray()));
		JSONObject u = st.users.get(o.optString("UserCode"));
		if (u != null && "1".equals(o.optString("IsSendBasket")))
			u.put("BasketCount", 1);
	}

	static long days(JSONObject p) {
		return ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(p.optString("EndDate")));
	}

	static boolean active(JSONObject p) {
		return days(p) >= 0 && p.optInt("Used") < p.optInt("Total");
	}

	/** The user's package with that id, or null. */
	static JSONObject pkg(Store st, String uc, String id) {
		for (JSONObject p : st.packages)
			if (p.optString("MOrderID").equals(id) && p.optString("UserCode").equals(uc))
				return p;
		return null;
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// /{uc}: the live bought package (OrderCount = calls used, -1 if none) and the unused gifted ones
		s.route(StubServer.pathOf("URL_User_MyOrderMonth"), r -> {
			String uc = r.arg(0);
			if (!st.users.containsKey(uc))
				return StubServer.fail("请先登录");
			JSONObject self = null;
			List<JSONObject> services = new ArrayList<JSONObject>();
			for (JSONObject p : st.packages)
				if (p.optString("UserCode").equals(uc) && active(p)) {
					if ("1".equals(p.optString("TypeID")))
						self = p;
					else
						services.add(new JSONObject().put("MOrderID", p.optString("MOrderID")).put("TypeID", "2")
								.put("OrderCount", 0).put("RemainderDays", days(p)));
				}
			int gifts = services.size();
			JSONArray detail = new JSONArray();
			if (self != null) {
				services.add(0, new JSONObject().put("MOrderID", self.optString("MOrderID")).put("TypeID", "1")
						.put("OrderCount", self.optInt("Used")).put("RemainderDays", days(self)));
				JSONArray calls = self.getJSONArray("Calls");
				for (int i = 0; i < calls.length(); i++) {
					JSONObject c = calls.getJSONObject(i), o = st.order(c.optString("OrderID"));
					String state = c.optBoolean("Gift") ? "3" : o != null && o.optInt("Status") == 3 ? "2" : "1";
					detail.put(new JSONObject().put("OrderID", c.optString("OrderID")).put("OrderStatusTypeID", state));
				}
			}
			return StubServer.ok(new JSONObject().put("OrderCount", self == null ? -1 : self.optInt("Used"))
					.put("m_OrderMonthDetail", detail).put("m_OrderMonthService", StubServer.array(services)).put("GiftCount", gifts));
		});

		s.route(StubServer.pathOf("URL_User_BasketCount"), r -> {
			JSONObject u = st.users.get(r.arg(0));
			if (u == null)
				return StubServer.fail("请先登录");
			return StubServer.ok(new JSONObject().put("BasketCount", u.optInt("BasketCount", 0)));
		});

		// {m_OrderCreate:{MOrderID,UserCode,AddressId,CollDate,CollTimeGroupID,CollTimeGroup,SourceID}}: one pickup call
		s.route(StubServer.pathOf("URL_Order_SubmitOrderMonth"), r -> {
			JSONObject b = r.json().optJSONObject("m_OrderCreate");
			String uc = OrderApi.plain(b, "UserCode");
			JSONObject p = pkg(st, uc, OrderApi.plain(b, "MOrderID")), a = AddressApi.address(st, uc, OrderApi.plain(b, "AddressId"));
			if (p == null)
				return StubServer.fail("包月服务不存在");
			if (days(p) < 0)
				return StubServer.fail("您的包月服务已过期");
			if (p.optInt("Used") >= p.optInt("Total"))
				return StubServer.fail("1".equals(p.optString("TypeID")) ? "您的6次服务已经用完了哦" : "该获赠服务已经使用");
			if (a == null)
				return StubServer.fail("请选择取件地址");
			JSONObject o = new JSONObject().put("OrderID", st.newId("S")).put("UserCode", uc).put("OrderCategoryID", "2")
					.put("CategoryName", "包月洗").put("Status", 2).put("RealPrice", 0).put("PaidMoney", 0).put("AppendMoney", 0)
					.put("Items", new JSONArray()).put("AddressId", a.optString("AddressId"))
					.put("ReceiveName", a.optString("ReceiveName")).put("Mobile", a.optString("Mobile"))
					.put("RAddress", AddressApi.rAddress(a))
					.put("CollDate", OrderApi.plain(b, "CollDate")).put("CollTimeGroupID", OrderApi.plain(b, "CollTimeGroupID"))
					.put("CollTimeGroup", OrderApi.plain(b, "CollTimeGroup")).put("CreateTime", OrderApi.now())
					.put("PayTime", OrderApi.now()).put("MOrderID", p.optString("MOrderID"));
			st.orders.add(o);
			OrderApi.track(st, o, "已召唤，等待上门取件", 20);
			p.put("Used", p.optInt("Used") + 1).getJSONArray("Calls").put(new JSONObject().put("OrderID", o.optString("OrderID")));
			return StubServer.ok(null);
		});

		// {m_SubmitBasket:{MOrderID,UserCode,AddressId,DeliDate,DeliTimeGroupID,DeliTimeGroup}}: a storage basket is delivered
		s.route(StubServer.pathOf("URL_Order_SubmitBasket"), r -> {
			JSONObject b = r.json().optJSONObject("m_SubmitBasket");
			String uc = OrderApi.plain(b, "UserCode");
			JSONObject p = pkg(st, uc, OrderApi.plain(b, "MOrderID"));
			if (p == null || days(p) < 0)
				return StubServer.fail("包月服务不存在或已过期");
			if (AddressApi.address(st, uc, OrderApi.plain(b, "AddressId")) == null)
				return StubServer.fail("请选择配送地址");
			st.users.get(uc).put("BasketCount", 1).put("BasketDeli", OrderApi.plain(b, "DeliDate") + " " + OrderApi.plain(b, "DeliTimeGroup"));
			return StubServer.ok(null);
		});

		// {m_GiftOrder:{UserCode,MOrderID,Mobile,GiftCount,Msg}}: calls of a bought package go to a friend by mobile
		s.route(StubServer.pathOf("URL_User_GiftOrder"), r -> {
			JSONObject b = r.json().optJSONObject("m_GiftOrder");
			String uc = OrderApi.plain(b, "UserCode"), mobile = OrderApi.plain(b, "Mobile");
			JSONObject p = pkg(st, uc, OrderApi.plain(b, "MOrderID"));
			int n = OrderApi.plain(b, "GiftCount") == null ? 1 : Integer.parseInt(OrderApi.plain(b, "GiftCount"));
			if (p == null)
				return StubServer.fail("包月服务不存在");
			if (!"1".equals(p.optString("TypeID")))
				return StubServer.fail("获赠的包月洗服务不可以再转赠");
			if (days(p) < 0)
				return StubServer.fail("您的包月服务已过期");
			if (n < 1 || p.optInt("Total") - p.optInt("Used") < n)
				return StubServer.fail("您的包月服务已没有可转赠的次数");
			if (mobile == null || !mobile.matches("1\\d{10}"))
				return StubServer.fail("请您输入正确的手机号码");
			JSONObject friend = st.userByMobile(mobile);
			if (friend != null && friend.optString("UserCode").equals(uc))
				return StubServer.fail("不能转赠给自己");
			if (friend == null) {
				friend = new JSONObject().put("UserCode", st.newId("U")).put("Mobile", mobile)
						.put("CityCode", st.users.get(uc).optString("CityCode")).put("Balance", 0.0);
				st.users.put(friend.getString("UserCode"), friend);
			}
			for (int i = 0; i < n; i++) {
				String id = st.newId("G");
				st.packages.add(new JSONObject().put("MOrderID", id).put("UserCode", friend.getString("UserCode")).put("TypeID", "2")
						.put("Total", 1).put("Used", 0).put("StartDate", LocalDate.now().toString()).put("EndDate", p.optString("EndDate"))
						.put("Calls", new JSONArray()).put("FromMOrderID", p.optString("MOrderID")).put("Msg", OrderApi.plain(b, "Msg")));
				p.put("Used", p.optInt("Used") + 1).getJSONArray("Calls").put(new JSONObject().put("OrderID", id).put("Gift", true));
			}
			return StubServer.ok(null);
		});

		// {uc}/{MOrderID}: calls left to give and days left
		s.route(StubServer.pathOf("URL_User_GiftOrderInfo"), r -> {
			JSONObject p = pkg(st, r.arg(0), r.arg(1));
			if (p == null)
				return StubServer.fail("包月服务不存在");
			return StubServer.ok(new JSONObject().put("RemainCount", p.optInt("Total") - p.optInt("Used"))
					.put("RemainDay", Math.max(0, days(p))));
		});

		// {UserCode,ClientType,MOrderID}: a share link for the package, on this server's own page
		s.route(StubServer.pathOf("URL_User_GiftShareOrderMonth"), r -> {
			JSONObject b = r.json();
			JSONObject p = pkg(st, OrderApi.plain(b, "UserCode"), OrderApi.plain(b, "MOrderID"));
			if (p == null || !"1".equals(p.optString("TypeID")) || !active(p))
				return StubServer.fail("该包月服务不能转赠");
			return StubServer.ok(st.base + "page/share?MOrderID=" + p.optString("MOrderID"));
		});
	}
}
