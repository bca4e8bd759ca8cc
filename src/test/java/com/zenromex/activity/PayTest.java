/*
 * Exercises the order cashier end to end under Robolectric against the in-process server's store.
 * The helpers write a logged-in user with a chosen balance and an unpaid order straight into that
 * store, then open the cashier either from the order list or by intent. Each test clicks through
 * balance, coupon and pay-method choices, then checks both the screen's amounts and the rows the
 * server changed. WeChat requests are read from the static WXAPIFactory.SENT list, so a test takes
 * its size before submitting and waits for it to grow. Pausing and resuming the activity
 * controller plays the return from WeChat.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zenromex.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class PayTest extends AppTest {

	/** A user with that balance, logged in. */
	static String user(double balance) throws Exception {
		// Logs in under a new mobile number; the returned user code keys the server's user row
		// that the next line edits.
		String uc = login(newMobile());
		server().store.users.get(uc).put("Balance", balance);
		return uc;
	}

	/** An unpaid piece-washing order of the user, in the row OrderCreateApi makes. */
	static String order(String uc, double price) throws Exception {
		// The row starts at Status 1 with PaidMoney 0, the values later checks compare against: a
		// full payment moves Status to 2 and fills PayTime, while a part payment raises PaidMoney.
		String id = server().store.newId("");
		server.store.orders.add(new JSONObject().put("OrderID", id).put("UserCode", uc).put("OrderCategoryID", "1")
				.put("CategoryName", "按件洗").put("Status", 1).put("RealPrice", price).put("PaidMoney", 0.0)
				.put("AppendMoney", 0.0).put("Items", new JSONArray()).put("CollDate", "2030-01-02")
				.put("CollTimeGroup", "09:00-11:00").put("CreateTime", "2030-01-01 10:00:00").put("PayTime", ""));
		return id;
	}

	/** The cashier as the order list opens it (the app started first, for its server), kept under its controller. */
	static ActivityController<PayOrderActivity> cashier(String orderId) {
		launch();
		// The intent carries the three extras the order list sends; setup() runs the activity up
		// to resumed, and the wait ends once pay methods have been added to add_pay_way.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PayOrderActivity.class).putExtra("OrderID", orderId)
				.putExtra("TypeID", "1").putExtra("PayType", "1");
		ActivityController<PayOrderActivity> c = Robolectric.buildActivity(PayOrderActivity.class, i).setup();
		until("the pay methods", () -> ((ViewGroup) c.get().findViewById(R.id.add_pay_way)).getChildCount() > 0);
		return c;
	}

	/** The pay button of that order's row in the order list. */
	static View payButton(MainMenuActivity menu, String orderId) {
		ListView list = (ListView) menu.findViewById(R.id.order_list);
		// Scans only the rows the ListView has laid out and returns null while the list or the
		// order's row is not there yet, so callers can poll it with until.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			TextView number = (TextView) list.getChildAt(i).findViewById(R.id.order_number);
			if (number != null && orderId.equals(number.getText().toString()))
				return list.getChildAt(i).findViewById(R.id.order_pay_right);
		}
		return null;
	}

	static JSONObject order(String id) {
		return server().store.order(id);
	}

	@Test
	public void anOrderPaidFullyFromBalanceIsPaidAndTheResultScreenShowsIt() throws Exception {
		String uc = user(50);
		String id = order(uc, 30);
		MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.order_tab));
		until("the order's row", () -> payButton(menu, id) != null);
		click(payButton(menu, id));
		PayOrderActivity cashier = next(PayOrderActivity.class);
		// The cashier opens with the whole price due, shown to two decimals; a balance of 50
		// covers it, so the balance line offers to use it.
		until("the amount to pay", () -> "￥30.00".equals(text(cashier, R.id.pay_last_money)));
		assertEquals("使用余额支付", text(cashier, R.id.pay_balance_text));

		// Ticking balance with 50 against 30 takes the full 30 from balance and leaves 0.00 due,
		// and the submit then opens the result screen directly.
		click(cashier.findViewById(R.id.is_user_balance));
		assertEquals("￥30.00", text(cashier, R.id.pay_balance_money));
		assertEquals("￥0.00", text(cashier, R.id.pay_last_money));
		click(cashier.findViewById(R.id.sumbit_pay_btn));

		PayOrderResultActivity result = next(PayOrderResultActivity.class);
		until("the pay result", () -> id.equals(text(result, R.id.pay_result_order_id)));
		assertEquals("付款成功", text(result, R.id.title_text));
		assertEquals("￥30.00", text(result, R.id.pay_result_money));
		// The pick-up line joins the order's CollDate and CollTimeGroup with a space.
		assertEquals("2030-01-02 09:00-11:00", text(result, R.id.pay_result_get_date));
		// The pay date shown must equal whatever PayTime the server wrote.
		assertEquals(order(id).getString("PayTime"), text(result, R.id.pay_result_pay_date));
		assertEquals(2, order(id).getInt("Status"));
		assertFalse(order(id).getString("PayTime").isEmpty());
		// 50 minus the 30 taken leaves 20, and the newest ledger entry records the 30.
		assertEquals(20.0, server.store.users.get(uc).getDouble("Balance"), 0.001);
		List<JSONObject> ledger = server.store.ledger.get(uc);
		assertEquals(30.0, ledger.get(ledger.size() - 1).getDouble("PayMoney"), 0.001);
	}

	@Test
	public void theRemainderGoesToWeChatAndTheCashierShowsTheNotPaidDialog() throws Exception {
		// With a balance of 0 nothing can come from balance, so the whole 30 goes to the first pay
		// method, WeChat.
		String uc = user(0);
		String id = order(uc, 30);
		ActivityController<PayOrderActivity> c = cashier(id);
		PayOrderActivity cashier = c.get();
		assertEquals("无可用余额", text(cashier, R.id.pay_balance_text));
		assertEquals("微信支付", ((TextView) cashier.findViewById(R.id.add_pay_way).findViewById(R.id.pay_bank_type)).getText());
		// SENT is shared across tests, so its size just before the submit is the mark the wait
		// compares with.
		int sent = WXAPIFactory.SENT.size();
		click(cashier.findViewById(R.id.sumbit_pay_btn));
		until("the WeChat payment", () -> WXAPIFactory.SENT.size() > sent);
		PayReq req = (PayReq) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		// The request's prepayId keys the pay order the server made, which must name this order
		// and the full 30.
		JSONObject payOrder = server.store.payOrders.get(req.prepayId);
		assertEquals(id, payOrder.getString("OrderID"));
		assertEquals(30.0, payOrder.getDouble("Money"), 0.001);

		// back from WeChat, which answered unpaid
		c.pause().resume();
		// After the resume the order is still at Status 1, so the not-paid dialog opens; its retry
		// button only closes the dialog and leaves the cashier open.
		until("the not-paid dialog", () -> dialog() != null && dialog().isShowing()
				&& texts(dialog().getWindow().getDecorView()).contains("订单支付可能遇到问题，是否需要重新支付"));
		assertEquals(1, order(id).getInt("Status"));
		Dialog d = dialog();
		assertEquals("重新支付", ((TextView) d.findViewById(R.id.right_btn)).getText());
		click(d.findViewById(R.id.right_btn));
		assertFalse(d.isShowing());
		assertFalse(cashier.isFinishing());
	}

	@Test
	public void nothingToPayAndAPartPaymentAreToldAsTheCodeChecks() throws Exception {
		// an order paid already: nothing to pay, the cashier closes
		String uc = user(10);
		String paid = order(uc, 30);
		// Marking the stored order paid before the cashier opens makes it report nothing due, show
		// the toast and finish.
		order(paid).put("Status", 2);
		PayOrderActivity done = cashier(paid).get();
		assertEquals("该订单已支付或暂不需要支付其他金额", toast());
		assertTrue(done.isFinishing());

		// coupon chosen in the coupon list, then balance, the rest by WeChat unpaid: part paid
		server.store.userCoupons.put(uc, new ArrayList<JSONObject>());
		server.store.userCoupons.get(uc).add(new JSONObject().put("CouponCode", "HX2015").put("Used", false));
		String id = order(uc, 30);
		ActivityController<PayOrderActivity> c = cashier(id);
		PayOrderActivity cashier = c.get();
		until("the coupon", () -> "使用优惠券".equals(text(cashier, R.id.pay_coupon_text)));
		click(cashier.findViewById(R.id.select_coupon));
		MyCouponsActivity coupons = next(MyCouponsActivity.class);
		ListView list = (ListView) coupons.findViewById(R.id.my_coupon_list);
		until("the usable coupons", () -> list.getChildCount() > 0);
		// Picking the first coupon closes the coupon list; pausing and resuming the cashier then
		// plays the return to it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(coupons.isFinishing());
		c.pause().resume();
		// Worked amounts: the coupon takes 10 off 30, leaving 20; the balance of 10 pays half of
		// that, and 10.00 is left for WeChat.
		click(cashier.findViewById(R.id.is_user_coupon));
		assertEquals("￥10", text(cashier, R.id.pay_coupon_money));
		assertEquals("￥10.00", text(cashier, R.id.pay_balance_money));
		assertEquals("￥10.00", text(cashier, R.id.pay_last_money));
		final int sent = WXAPIFactory.SENT.size();
		click(cashier.findViewById(R.id.sumbit_pay_btn));
		until("the remainder sent to WeChat", () -> WXAPIFactory.SENT.size() > sent);
		// Coupon and balance count as paid on the server once the remainder goes to WeChat: 10 +
		// 10 = 20.
		assertEquals(20.0, order(id).optDouble("PaidMoney"), 0.001);
		c.pause().resume();
		// With 20 of 30 paid, the resume brings the part-paid dialog instead of the not-paid one;
		// its left button closes the cashier, and the balance and coupon stay spent.
		until("the part-paid dialog", () -> dialog() != null && dialog().isShowing()
				&& texts(dialog().getWindow().getDecorView()).contains("已完成部分支付，是否继续支付"));
		Dialog d = dialog();
		assertEquals("继续支付", ((TextView) d.findViewById(R.id.right_btn)).getText());
		click(d.findViewById(R.id.left_btn));
		assertTrue(cashier.isFinishing());
		assertEquals(0.0, server.store.users.get(uc).getDouble("Balance"), 0.001);
		assertTrue(server.store.userCoupons.get(uc).get(0).getBoolean("Used"));
	}

	/** A coupon of 10 for the user, like HX2015 but with its own code, balance rule and pay methods. */
	static JSONObject coupon(String uc, String code, String balance, String payIds) throws Exception {
		// The HX2015 template is copied through its JSON text, so setting the code, the balance
		// rule and the bound pay-method ids changes only the new coupon.
		server().store.coupons.put(code, new JSONObject(server.store.coupons.get("HX2015").toString()).put("CouponCode", code)
				.put("IsCanUseBalance", balance).put("BindPayMethodIds", payIds));
		JSONObject row = new JSONObject().put("CouponCode", code).put("Used", false);
		// computeIfAbsent creates the user's coupon list on first use; the returned row lets a
		// test mark the coupon used later.
		server.store.userCoupons.computeIfAbsent(uc, k -> new ArrayList<JSONObject>()).add(row);
		return row;
	}

	@Test
	public void aCouponWithoutBalanceIsCountedOnceAndAPullCountsAgain() throws Exception {
		String uc = user(20);
		JSONObject row = coupon(uc, "NB10", "0", "");
		String id = order(uc, 30);
		PayOrderActivity cashier = cashier(id).get();
		until("the coupon", () -> "使用优惠券".equals(text(cashier, R.id.pay_coupon_text)));
		// the bank page (discount 0.98), balance, then the coupon that forbids balance: (30 - 10) x 0.98
		click(((ViewGroup) cashier.findViewById(R.id.add_pay_way)).getChildAt(2).findViewById(R.id.pay_checked));
		click(cashier.findViewById(R.id.is_user_balance));
		click(cashier.findViewById(R.id.is_user_coupon));
		// The coupon forbids balance, so ticking it after balance leaves balance unused: 30 - 10 =
		// 20, times the bank page's 0.98, gives 19.60.
		assertEquals("￥19.60", text(cashier, R.id.pay_last_money));

		// the coupon is used up elsewhere: a pull counts again, without it
		row.put("Used", true);
		// After the row is marked used on the server, the pull fetches payment info again, and the
		// recount without the coupon shows the full 30.00.
		pull(cashier.findViewById(R.id.refresh_root));
		until("the coupon to go", () -> "无优惠券可用".equals(text(cashier, R.id.pay_coupon_text)));
		assertEquals("￥30.00", text(cashier, R.id.pay_last_money));

		// a failed pull ends the pull
		StubServer.Route info = routeOf("URL_User_PaymentInfo");
		try {
			// Every request to the payment-info route now throws, so the pull can only fail; the
			// wait checks that the header's hint returns to its idle text.
			server().route(StubServer.pathOf("URL_User_PaymentInfo"), r -> {
				throw new IllegalStateException("down");
			});
			pull(cashier.findViewById(R.id.refresh_root));
			until("the pull to end", () -> "下拉刷新".equals(text(cashier, R.id.refresh_hint)));
		} finally {
			// Restoring the saved route in finally keeps later steps and tests on the normal
			// answer.
			server().route(StubServer.pathOf("URL_User_PaymentInfo"), info);
		}

		// paid elsewhere: a pull closes the cashier
		order(id).put("Status", 2);
		// Status 2 on the next pull gives the same close and toast as opening an already paid
		// order.
		pull(cashier.findViewById(R.id.refresh_root));
		until("the cashier to close", () -> cashier.isFinishing());
		assertEquals("该订单已支付或暂不需要支付其他金额", toast());
	}

	@Test
	public void aCouponForNoListedPayMethodLeavesEveryMethod() throws Exception {
		String uc = user(0);
		// The coupon is bound to pay-method id 9 and allows balance, and this user has no balance.
		coupon(uc, "BANK9", "1", "9");
		ActivityController<PayOrderActivity> c = cashier(order(uc, 30));
		PayOrderActivity cashier = c.get();
		until("the coupon", () -> "使用优惠券".equals(text(cashier, R.id.pay_coupon_text)));
		click(cashier.findViewById(R.id.is_user_coupon));
		click(cashier.findViewById(R.id.select_coupon));
		MyCouponsActivity coupons = next(MyCouponsActivity.class);
		ListView list = (ListView) coupons.findViewById(R.id.my_coupon_list);
		until("the usable coupons", () -> list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		c.pause().resume();
		// Choosing the coupon still leaves all three pay methods, and the amount due is 30 - 10 =
		// 20.00.
		assertEquals(3, ((ViewGroup) cashier.findViewById(R.id.add_pay_way)).getChildCount());
		assertEquals("￥20.00", text(cashier, R.id.pay_last_money));
	}

	@Test
	public void aFailedPullEndsThePullOnTheOtherCashier() throws Exception {
		String uc = user(0);
		launch();
		// An intent with no component is enough, since buildActivity names the activity class
		// itself.
		Intent i = new Intent().putExtra("OrderID", order(uc, 30)).putExtra("TypeID", "1").putExtra("PayType", "1");
		ConfirmingPayActivity pay = Robolectric.buildActivity(ConfirmingPayActivity.class, i).setup().get();
		until("the amount", () -> "￥30.00".equals(text(pay, R.id.comfiring_pay_money)));
		StubServer.Route info = routeOf("URL_User_PaymentInfo");
		try {
			server().route(StubServer.pathOf("URL_User_PaymentInfo"), r -> {
				throw new IllegalStateException("down");
			});
			pull(pay.findViewById(R.id.refresh_root));
			// Right after the pull the header shows its refreshing text; the failed request must
			// bring it back to the idle text.
			assertEquals("正在刷新...", text(pay, R.id.refresh_hint));
			until("the pull to end", () -> "下拉刷新".equals(text(pay, R.id.refresh_hint)));
		} finally {
			server().route(StubServer.pathOf("URL_User_PaymentInfo"), info);
		}
	}
}
