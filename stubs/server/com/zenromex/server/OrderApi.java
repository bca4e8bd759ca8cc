/*
 * Part of the backend stand-in: my orders, order detail, tracking, cancelling, defect decisions;
 * and the small helpers the other money and package groups share.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class OrderApi {

	/** A field the app sent encrypted, decrypted (null when absent). */
	static String plain(JSONObject body, String key) {
		return Crypto.dec(body.opt(key));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	/** The order if it belongs to that user, else null. */
	static JSONObject own(Store st, String userCode, String orderId) {
		JSONObject o = st.order(orderId);
		return o != null && o.optString("UserCode").equals(userCode) ? o : null;
	}

	/** What is still owed: the order price less what was settled, or the appended amount (PayType "2"). */
	static double due(JSONObject o, String payType) {
		if ("2".equals(payType))
			return round2(o.optDouble("AppendMoney", 0));
		return o.optInt("Status") == 1 ? round2(o.optDouble("RealPrice", 0) - o.optDouble("PaidMoney", 0)) : 0;
	}

	/** Adds a tracking event; the first one (submitted) is made from CreateTime when missing. */
	static void track(Store st, JSONObject o, String name, int ratio) throws Exception {
		events(st, o).put(new JSONObject().put("CreateTime", now()).put("StatusName", name).put("Ratio", ratio)
				.put("ImgUrl", st.base + "img/track"));
	}

	private static JSONArray events(Store st, JSONObject o) throws Exception {
		JSONArray t = o.optJSONArray("Tracking");
		if (t == null) {
			t = new JSONArray().put(new JSONObject().put("CreateTime", o.optString("CreateTime", now()))
					.put("StatusName", "订单已提交").put("Ratio", 10).put("ImgUrl", st.base + "img/track"));
			o.put("Tracking", t);
		}
		return t;
	}

	/** A paid order of a washing category gets one defect on its first item, for the user to decide. */
	static void addDefect(Store st, JSONObject o) throws Exception {
		JSONArray items = o.optJSONArray("Items");
		if ("2".equals(o.optString("OrderCategoryID")) || items == null || items.length() == 0
				|| items.getJSONObject(0).has("Defect"))
			return;
		items.getJSONObject(0).put("Defect", "衣领处有轻微污渍，清洗后可能无法完全去除").put("DefectSureStatus", "1")
				.put("DefectPic", new JSONArray().put(new JSONObject().put("ImageUrl", st.base + "img/defect")))
				.put("OrderProductDetailID", st.newId("D")).put("SelectDesc", "");
		track(st, o, "清洗前检查发现瑕疵，等待您确认", 40);
	}

	private static String serviceDate(JSONObject o) {
		if (o.optString("CollDate").length() > 0)
			return (o.optString("CollDate") + " " + o.optString("CollTimeGroup")).trim();
		return o.optString("StartDate", o.optString("CreateTime"));
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// {uc}/{state}/{page}/{size}: newest first, cancelled orders in no tab
		s.route(StubServer.pathOf("URL_User_MyOrder"), r -> {
			String uc = r.arg(0);
			int state = Integer.parseInt(r.arg(1)), page = Integer.parseInt(r.arg(2)), size = Integer.parseInt(r.arg(3));
			List<JSONObject> mine = new ArrayList<JSONObject>();
			for (JSONObject o : st.orders)
				if (o.optString("UserCode").equals(uc) && o.optInt("Status") == state)
					mine.add(o);
			Collections.reverse(mine);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
				JSONObject o = mine.get(i);
				JSONArray t = events(st, o);
				rows.add(new JSONObject().put("OrderID", o.optString("OrderID"))
						.put("OrderCategoryID", o.optString("OrderCategoryID")).put("CategoryName", o.optString("CategoryName"))
						.put("RealPrice", round2(o.optDouble("RealPrice", 0))).put("PaidMoney", round2(o.optDouble("PaidMoney", 0)))
						.put("OrderStatusName", t.getJSONObject(t.length() - 1).optString("StatusName"))
						.put("AppendMoney", round2(o.optDouble("AppendMoney", 0))).put("ServiceDate", serviceDate(o))
						.put("IconUrl", st.base + "img/category_" + o.optString("OrderCategoryID")));
			}
			return StubServer.ok(StubServer.array(rows));
		});

		// {uc}/{orderId}: items grouped by category, plain address snapshot; defects once in service
		s.route(StubServer.pathOf("URL_User_MyOrderDetail"), r -> {
			JSONObject o = own(st, r.arg(0), r.arg(1));
			if (o == null)
				return StubServer.fail("订单不存在");
			Map<String, JSONObject> cats = new LinkedHashMap<String, JSONObject>();
			JSONArray items = o.optJSONArray("Items");
			if (items == null || items.length() == 0)
				items = new JSONArray().put(new JSONObject().put("CategoryName", o.optString("CategoryName"))
						.put("ProductName", o.optString("CategoryName")).put("Count", 1).put("Price", o.optDouble("RealPrice", 0)));
			int count = 0;
			for (int i = 0; i < items.length(); i++) {
				JSONObject it = items.getJSONObject(i);
				String name = it.optString("CategoryName", o.optString("CategoryName"));
				JSONObject cat = cats.get(name);
				if (cat == null)
					cats.put(name, cat = new JSONObject().put("ProOrderCategoryName", name).put("TotalPrice", 0.0)
							.put("m_MyOrderDetPro", new JSONArray()));
				double price = round2(it.optInt("Count") * it.optDouble("Price", 0));
				boolean defect = it.has("Defect") && o.optInt("Status") >= 2;
				cat.put("TotalPrice", round2(cat.getDouble("TotalPrice") + price));
				cat.getJSONArray("m_MyOrderDetPro").put(new JSONObject().put("ItemName", it.optString("ProductName"))
						.put("ProductCount", it.optInt("Count")).put("TotalPrice", price)
						.put("Defect", defect ? it.optString("Defect") : "").put("IsShowDefect", defect ? "1" : "0")
						.put("DefectPic", defect ? it.getJSONArray("DefectPic") : new JSONArray())
						.put("DefectSureStatus", defect ? it.optString("DefectSureStatus") : "0")
						.put("OrderProductDetailID", it.optString("OrderProductDetailID"))
						.put("SelectDesc", it.optString("SelectDesc")));
				count += it.optInt("Count");
			}
			return StubServer.ok(new JSONObject().put("ReceiveName", o.optString("ReceiveName"))
					.put("Mobile", o.optString("Mobile")).put("RAddress", o.optString("RAddress")).put("TotalCount", count)
					.put("TotalPrice", round2(o.optDouble("RealPrice", 0))).put("m_MyOrderDetCat", StubServer.array(new ArrayList<JSONObject>(cats.values()))));
		});

		// {orderId}: current state first, then the next step (while one is due), then the earlier events
		s.route(StubServer.pathOf("URL_User_Tracking"), r -> {
			JSONObject o = st.order(r.arg(0));
			if (o == null)
				return StubServer.fail("订单不存在");
			JSONArray t = events(st, o);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = t.length() - 1; i >= 0; i--)
				rows.add(t.getJSONObject(i));
			int status = o.optInt("Status");
			String next = status == 1 ? "等待付款" : status == 2 ? "上门取件，送洗" : null;
			if (status == 3 && rows.get(0).optInt("Ratio") < 100)
				rows.add(0, new JSONObject().put("CreateTime", o.optString("FinishTime", now())).put("StatusName", "订单已完成")
						.put("Ratio", 100).put("ImgUrl", st.base + "img/track"));
			if (next != null || rows.size() < 2)
				rows.add(1, new JSONObject().put("CreateTime", "").put("StatusName", next == null ? "" : next)
						.put("Ratio", rows.get(0).optInt("Ratio")).put("ImgUrl", st.base + "img/track_next"));
			return StubServer.ok(StubServer.array(rows));
		});

		// only the user's own unpaid order; what was paid from balance goes back to it, a used coupon is freed
		s.route(StubServer.pathOf("URL_User_CancelOrder"), r -> {
			JSONObject b = r.json();
			String uc = plain(b, "UserCode");
			JSONObject o = own(st, uc, plain(b, "OrderID"));
			if (o == null)
				return StubServer.fail("订单不存在");
			if (o.optInt("Status") != 1)
				return StubServer.fail("该订单已支付，无法取消");
			double back = round2(o.optDouble("PaidMoney", 0) - o.optDouble("CouponMoney", 0));
			if (back > 0)
				PayApi.credit(st, uc, back, "订单取消退款", "1");
			for (JSONObject c : CouponApi.bound(st, uc))
				if (c.optString("CouponCode").equals(o.optString("CouponCode")) && o.optString("OrderID").equals(c.optString("UsedOn")))
					c.put("Used", false).remove("UsedOn");
			o.put("Status", -1).put("PaidMoney", 0).put("CouponMoney", 0).remove("CouponCode");
			track(st, o, "订单已取消", 100);
			return StubServer.ok(null);
		});

		// the user's choice on a defect: "2" wash anyway, "3" do not wash
		s.route(StubServer.pathOf("URL_Order_DefectConfirm"), r -> {
			JSONObject b = r.json();
			String choice = plain(b, "DefectSureStatus"), id = plain(b, "OrderProductDetailID");
			if (!"2".equals(choice) && !"3".equals(choice))
				return StubServer.fail("请选择是否洗涤");
			for (JSONObject o : st.orders) {
				JSONArray items = o.optJSONArray("Items");
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject it = items.getJSONObject(i);
					if (id != null && id.equals(it.optString("OrderProductDetailID"))) {
						if (!"1".equals(it.optString("DefectSureStatus")))
							return StubServer.fail("该瑕疵已确认");
						String desc = "2".equals(choice) ? "您已确认继续洗涤" : "您已确认不洗涤，衣物将原样送回";
						it.put("DefectSureStatus", choice).put("SelectDesc", desc);
						track(st, o, desc, 50);
						return StubServer.ok(null);
					}
				}
			}
			return StubServer.fail("瑕疵记录不存在");
		});
	}
}
