/*
 * Part of the backend stand-in: creating unpaid orders, for washing (piece, shoes, car liners)
 * and for buying a monthly package. Prices come from the catalogue, never from the app.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderCreateApi {

	static void register(final StubServer s) {
		final Store st = s.store;
		s.route(StubServer.pathOf("URL_Order_SubmitOrder"), r -> {
			JSONObject m = r.json().optJSONObject("m_OrderCreate");
			if (m == null)
				return StubServer.fail("参数错误");
			JSONArray cats = m.optJSONArray("m_OrderProCat");
			String category = Crypto.dec(m.opt("OrderCategoryID"));
			JSONArray items = new JSONArray();
			double price = 0;
			for (int i = 0; cats != null && i < cats.length(); i++) {
				JSONObject c = cats.getJSONObject(i);
				String[] p = CatalogueApi.product(c.optString("ProOrderCategoryCode"));
				int count = c.optInt("ItemCount");
				if (p == null)
					return StubServer.fail("产品不存在：" + c.optString("ProOrderCategoryCode"));
				if (count <= 0)
					continue;
				if (category == null)
					category = p[1];
				items.put(item(p, count));
				price += Double.parseDouble(p[3]) * count;
			}
			if (items.length() == 0)
				return StubServer.fail("亲，您暂时还未选择任何产品哦");
			String date = Crypto.dec(m.opt("CollDate"));
			if (date == null || date.isEmpty())
				return StubServer.fail("您未选择取件时间");
			int months = 0;
			try {
				months = Integer.parseInt(Crypto.dec(m.opt("StorageMonth")));
			} catch (Exception e) {
			}
			if ("3".equals(category) && months > 0)
				price += CatalogueApi.STORAGE_FEE * months;
			JSONObject o = create(st, m, category, price, items);
			if (o.has("fail"))
				return StubServer.fail(o.getString("fail"));
			o.put("CollDate", date).put("CollTimeGroupID", Crypto.dec(m.opt("CollTimeGroupID")))
					.put("CollTimeGroup", Crypto.dec(m.opt("CollTimeGroup"))).put("StorageMonth", Math.max(months, 0));
			return created(st, o);
		});
		// Buying a monthly package; once paid, PayApi.markPaid turns the order into a package.
		s.route(StubServer.pathOf("URL_Order_SubmitOrderService"), r -> {
			JSONObject m = r.json().optJSONObject("m_OrderCreate");
			if (m == null)
				return StubServer.fail("参数错误");
			String[] p = CatalogueApi.product("004");
			JSONObject o = create(st, m, "2", Double.parseDouble(p[3]), new JSONArray().put(item(p, 1)));
			if (o.has("fail"))
				return StubServer.fail(o.getString("fail"));
			String start = Crypto.dec(m.opt("StartDate"));
			if (start == null || start.isEmpty())
				return StubServer.fail("请选择服务起始时间");
			o.put("StartDate", start).put("EndDate", Crypto.dec(m.opt("EndDate")))
					.put("IsSendBasket", Crypto.dec(m.opt("IsSendBasket"))).put("DeliDate", Crypto.dec(m.opt("DeliDate")))
					.put("DeliTimeGroupID", Crypto.dec(m.opt("DeliTimeGroupID")))
					.put("DeliTimeGroup", Crypto.dec(m.opt("DeliTimeGroup"))).put("StorageMonth", 0);
			return created(st, o);
		});
	}

	private static JSONObject item(String[] p, int count) throws Exception {
		return new JSONObject().put("CategoryID", p[1]).put("CategoryName", CityApi.categoryName(p[1]))
				.put("ProductCode", p[0]).put("ProductName", p[2]).put("Count", count)
				.put("Price", Double.parseDouble(p[3]));
	}

	/** A new unpaid order row for the user and address of m; {fail: why} when they don't check out. */
	private static JSONObject create(Store st, JSONObject m, String category, double price, JSONArray items)
			throws Exception {
		String uc = Crypto.dec(m.opt("UserCode"));
		if (!st.users.containsKey(uc))
			return new JSONObject().put("fail", "用户不存在，请重新登录");
		JSONObject a = AddressApi.address(st, uc, Crypto.dec(m.opt("AddressId")));
		if (a == null)
			return new JSONObject().put("fail", "您还没有没有地址信息哦");
		if (!CityApi.serves(AddressApi.cityOf(a.optString("AreaCode")), category))
			return new JSONObject().put("fail", "该地址暂不支持此项服务");
		return new JSONObject().put("OrderID", st.newId("")).put("UserCode", uc).put("OrderCategoryID", category)
				.put("CategoryName", CityApi.categoryName(category)).put("Status", 1)
				.put("RealPrice", OrderApi.round2(price)).put("PaidMoney", 0.0).put("AppendMoney", 0.0)
				.put("Items", items).put("AddressId", a.getString("AddressId")).put("ReceiveName", a.optString("ReceiveName"))
				.put("Mobile", a.optString("Mobile")).put("RAddress", AddressApi.rAddress(a)).put("CreateTime", OrderApi.now())
				.put("PayTime", "");
	}

	private static String created(Store st, JSONObject o) throws Exception {
		st.orders.add(o);
		double balance = st.users.get(o.getString("UserCode")).optDouble("Balance", 0);
		return StubServer.ok(new JSONObject().put("OrderID", Crypto.enc(o.getString("OrderID")))
				.put("OrderCategoryID", Crypto.enc(o.getString("OrderCategoryID")))
				.put("RealPrice", Crypto.enc(o.getDouble("RealPrice"))).put("AvailableBalance", Crypto.enc(balance)));
	}
}
