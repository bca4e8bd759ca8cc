/*
 * Part of the backend stand-in: the cashier, the pay result, balance, ledger, recharge by card and
 * online. Only balance and coupons pay here; a remainder becomes a pay order that waits for a pay
 * channel (the WeChat, Alipay and bank page stand-ins never pay it), and likewise online recharges,
 * which are credited once they are paid.
 */
package com.zenromex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayApi {

	/** The pay methods: 6 WeChat and 7 Alipay (app SDKs), 1 the bank web page; Discount multiplies what is left. */
	static final Object[][] METHODS = { { "6", "微信支付", "微信安全支付", 1.0 }, { "7", "支付宝支付", "支付宝安全支付", 1.0 },
			{ "1", "银联在线支付", "储蓄卡、信用卡网页支付", 0.98 } };

	static double discount(String methodId) {
		for (Object[] m : METHODS)
			if (m[0].equals(methodId))
				return (Double) m[3];
		return 1.0;
	}

	static List<JSONObject> ledger(Store st, String uc) {
		List<JSONObject> l = st.ledger.get(uc);
		if (l == null)
			st.ledger.put(uc, l = new ArrayList<JSONObject>());
		return l;
	}

	/** Moves money into ("1") or out of ("0") the user's balance, with a ledger row. */
	static void credit(Store st, String uc, double amount, String name, String inOrOut) throws Exception {
		JSONObject u = st.users.get(uc);
		double b = u.optDouble("Balance", 0);
		u.put("Balance", OrderApi.round2("1".equals(inOrOut) ? b + amount : b - amount));
		ledger(st, uc).add(new JSONObject().put("PayTypeName", name).put("CreateTime", OrderApi.now()).put("InorOut", inOrOut)
				.put("PayMoney", OrderApi.round2(amount)));
	}

	/** Nothing left to pay: the order (or its appended amount) is paid; a package purchase starts the package. */
	public static void markPaid(Store st, JSONObject o, String payType) throws Exception {
		if ("2".equals(payType)) {
			o.put("AppendMoney", 0);
			OrderApi.track(st, o, "追加费用已支付", 60);
			return;
		}
		o.put("Status", 2).put("PayTime", OrderApi.now());
		if ("2".equals(o.optString("OrderCategoryID"))) {
			MonthApi.activate(st, o);
			OrderApi.track(st, o, "已付款，包月洗服务已开通", 100);
		} else {
			OrderApi.track(st, o, "已付款，等待上门取件", 25);
			OrderApi.addDefect(st, o);
		}
	}

	private static String dateString(JSONObject o, String typeId) {
		if ("2".equals(typeId))
			return o.optString("StartDate", o.optString("PayTime"));
		return (o.optString("CollDate") + " " + o.optString("CollTimeGroup")).trim();
	}

	private static JSONObject paid(double remain, String payOrderId, String url) throws Exception {
		return new JSONObject().put("PayMoneyRemain", remain).put("IsNeedPay", remain > 0 ? "YES" : "NO")
				.put("PayOrderID", payOrderId).put("BankListURL", url);
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		try {
			st.cards.put("20151111", new JSONObject().put("Amount", 50).put("Used", false));
			st.cards.put("20151212", new JSONObject().put("Amount", 100).put("Used", false));
			st.cards.put("20160101", new JSONObject().put("Amount", 20).put("Used", false));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		s.route(StubServer.pathOf("URL_User_PayMethod"), r -> {
			JSONArray a = new JSONArray();
			for (Object[] m : METHODS)
				a.put(new JSONObject().put("PayMethodID", m[0]).put("PayMethodName", m[1]).put("Des", m[2]).put("RDes", m[2])
						.put("Discount", m[3]));
			return StubServer.ok(a);
		});

		// {UserCode,OrderID,TypeID,PayType}: what is owed now, the balance (usable when above 0), and whether coupons fit
		s.route(StubServer.pathOf("URL_User_PaymentInfo"), r -> {
			JSONObject b = r.json();
			String uc = OrderApi.plain(b, "UserCode"), payType = OrderApi.plain(b, "PayType");
			JSONObject o = OrderApi.own(st, uc, OrderApi.plain(b, "OrderID"));
			if (o == null)
				return StubServer.fail("订单不存在");
			double due = OrderApi.due(o, payType);
			int coupons = 0;
			for (JSONObject row : CouponApi.bound(st, uc))
				if (!"2".equals(payType) && CouponApi.usable(st, row, o.optString("OrderCategoryID"), due))
					coupons++;
			return StubServer.ok(new JSONObject().put("AvailableBalance", st.users.get(uc).optDouble("Balance", 0))
					.put("PayMoney", due).put("CanUseCouponCard", coupons)
					.put("IsCanUseBalance", st.users.get(uc).optDouble("Balance", 0) > 0 ? "1" : "0")
					.put("AppendOrderID", o.optString("AppendOrderID")).put("BindPayMethodIds", ""));
		});

		// {m_PayOrderConfirmPram:{TypeID,OrderID,UserCode,CouponCode,SelectBalance,PayType,PayMethodID}}
		s.route(StubServer.pathOf("URL_User_PayOrderConfirm"), r -> {
			JSONObject p = r.json().optJSONObject("m_PayOrderConfirmPram");
			String uc = OrderApi.plain(p, "UserCode"), payType = OrderApi.plain(p, "PayType"), code = OrderApi.plain(p, "CouponCode");
			String method = OrderApi.plain(p, "PayMethodID");
			JSONObject o = OrderApi.own(st, uc, OrderApi.plain(p, "OrderID"));
			if (o == null)
				return StubServer.fail("订单不存在");
			double due = OrderApi.due(o, payType);
			if (due <= 0)
				return StubServer.ok(paid(0, "", ""));
			JSONObject row = null, coupon = null;
			if (code != null && !"-1".equals(code)) {
				row = "2".equals(payType) ? null : CouponApi.usableRow(st, uc, code, o.optString("OrderCategoryID"), due);
				if (row == null)
					return StubServer.fail("该优惠券不能用于此订单");
				coupon = st.coupons.get(code);
			}
			double off = coupon == null ? 0 : Math.min(coupon.getDouble("CouponMoney"), due);
			double take = "1".equals(OrderApi.plain(p, "SelectBalance")) && (coupon == null || "1".equals(coupon.optString("IsCanUseBalance")))
					? Math.min(st.users.get(uc).optDouble("Balance", 0), due - off) : 0;
			double rest = OrderApi.round2(due - off - take);
			if (rest > 0 && coupon != null && coupon.optString("BindPayMethodIds").length() > 0
					&& !("," + coupon.optString("BindPayMethodIds") + ",").contains("," + method + ","))
				return StubServer.fail("该优惠券不支持所选支付方式");
			if (row != null) {
				row.put("Used", true).put("UsedOn", o.optString("OrderID"));
				o.put("CouponCode", code).put("CouponMoney", OrderApi.round2(o.optDouble("CouponMoney", 0) + off));
			}
			if (take > 0)
				credit(st, uc, take, "订单支付", "0");
			if ("2".equals(payType))
				o.put("AppendMoney", OrderApi.round2(due - off - take));
			else
				o.put("PaidMoney", OrderApi.round2(o.optDouble("PaidMoney", 0) + off + take));
			if (rest <= 0) {
				markPaid(st, o, payType);
				return StubServer.ok(paid(0, "", ""));
			}
			String id = st.newId("P");
			double money = OrderApi.round2(rest * discount(method));
			st.payOrders.put(id, new JSONObject().put("PayOrderID", id).put("OrderID", o.optString("OrderID")).put("UserCode", uc)
					.put("PayType", payType).put("PayMethodID", method).put("Money", money).put("Paid", false)
					.put("CreateTime", OrderApi.now()));
			return StubServer.ok(paid(money, id, st.base + "page/banklist"));
		});

		// {UserCode,OrderID,TypeID,PayType}: paid or not, what is still owed, when
		s.route(StubServer.pathOf("URL_User_PaySuccessReturn"), r -> {
			JSONObject b = r.json();
			JSONObject o = OrderApi.own(st, OrderApi.plain(b, "UserCode"), OrderApi.plain(b, "OrderID"));
			if (o == null)
				return StubServer.fail("订单不存在");
			double remain = OrderApi.due(o, OrderApi.plain(b, "PayType"));
			return StubServer.ok(new JSONObject().put("PayTime", o.optString("PayTime")).put("DateString", dateString(o, OrderApi.plain(b, "TypeID")))
					.put("PayMoneyRemain", remain).put("IsPaid", remain > 0 ? "NO" : "YES")
					.put("PaidMoney", OrderApi.round2(o.optDouble("PaidMoney", 0))));
		});

		s.route(StubServer.pathOf("URL_User_RechargeOnlinePic"), r -> StubServer.ok(new JSONObject()
				.put("appIndexImage", st.base + "img/recharge").put("PageUrl", st.base + "page/recharge").put("Title", "充值优惠")));

		// {UserCode,RealPrice,PayMethodID}: a recharge order, credited only once a pay channel pays it
		s.route(StubServer.pathOf("URL_User_RechargeOnline"), r -> {
			JSONObject b = r.json();
			String uc = OrderApi.plain(b, "UserCode");
			double money;
			try {
				money = OrderApi.round2(Double.parseDouble(OrderApi.plain(b, "RealPrice")));
			} catch (Exception e) {
				money = 0;
			}
			if (!st.users.containsKey(uc))
				return StubServer.fail("请先登录");
			if (money <= 0)
				return StubServer.fail("请输入正确的充值金额");
			String id = st.newId("R"), payId = st.newId("P");
			st.payOrders.put(id, new JSONObject().put("ReOrderID", id).put("PayReOrderID", payId).put("UserCode", uc)
					.put("Money", money).put("PayMethodID", OrderApi.plain(b, "PayMethodID")).put("Paid", false)
					.put("CreateTime", OrderApi.now()));
			return StubServer.ok(new JSONObject().put("ReOrderID", id).put("PayReOrderID", payId)
					.put("BankListUrl", st.base + "page/banklist"));
		});

		// {ReOrderID}: an object only when the recharge was paid; its money is credited once
		s.route(StubServer.pathOf("URL_User_RechargeOnlineReturn"), r -> {
			JSONObject re = st.payOrders.get(r.arg(0));
			if (re == null || !re.optBoolean("Paid"))
				return StubServer.fail("充值尚未到账");
			if (!re.optBoolean("Credited"))
				credit(st, re.put("Credited", true).optString("UserCode"), re.optDouble("Money"), "在线充值", "1");
			return StubServer.ok(new JSONObject().put("ReOrderID", re.optString("ReOrderID")).put("RealPrice", re.optDouble("Money"))
					.put("PayTime", re.optString("PayTime")));
		});

		// {UserCode,CardPwd}: each card once; the amount goes back in ReturnString
		s.route(StubServer.pathOf("URL_User_RechargeCard"), r -> {
			JSONObject b = r.json();
			String uc = OrderApi.plain(b, "UserCode"), pwd = OrderApi.plain(b, "CardPwd");
			JSONObject card = st.cards.get(pwd == null ? "" : pwd.trim());
			if (!st.users.containsKey(uc))
				return StubServer.fail("请先登录");
			if (card == null)
				return StubServer.fail("充值卡密码错误");
			if (card.optBoolean("Used"))
				return StubServer.fail("该充值卡已被使用");
			card.put("Used", true).put("UserCode", uc);
			credit(st, uc, card.getInt("Amount"), "充值卡充值", "1");
			return StubServer.envelope(true, null, String.valueOf(card.getInt("Amount")));
		});

		s.route(StubServer.pathOf("URL_User_PaymentDetails"), r -> {
			JSONObject u = st.users.get(r.arg(0));
			if (u == null)
				return StubServer.fail("请先登录");
			List<JSONObject> rows = new ArrayList<JSONObject>(ledger(st, r.arg(0)));
			Collections.reverse(rows);
			return StubServer.ok(new JSONObject().put("AvailableBalance", u.optDouble("Balance", 0))
					.put("M_PaymentDetails", StubServer.array(rows)));
		});

		s.route(StubServer.pathOf("URL_User_MyAccount"), r -> {
			JSONObject u = st.users.get(r.arg(0));
			if (u == null)
				return StubServer.fail("请先登录");
			int coupons = 0;
			for (JSONObject row : CouponApi.bound(st, r.arg(0)))
				if (CouponApi.usable(st, row, null, 0))
					coupons++;
			return StubServer.ok(new JSONObject().put("AvailableBalance", u.optDouble("Balance", 0)).put("CouponCount", coupons)
					.put("UserCount", u.optInt("UserCount", 0)));
		});
	}
}
