/*
 * Covers the monthly package across its screens. The tests buy it from the home row and pay from
 * balance, use a bought package to call pickups and fetch the basket, and check how the screens
 * react to a missing address, missing dates or slots, and failed loads or refreshes. pkg(uc, used)
 * puts a package straight into the stub server's store. open(uc) starts BookMonthActivity with the
 * package data that URL_User_MyOrderMonth returns, so each screen sees exactly the state the test
 * set up. Every test that replaces a server route, the stored IP or the network state puts the old
 * value back in finally, because later tests share them.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.pickerView.DatePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

/** Buying the monthly package and using it. */
public class MonthTest extends AppTest {

	@Test
	public void buyThePackageFromHomePayFromBalanceThenCallOnePickup() throws Exception {
		String uc = login(newMobile());
		// A balance of 500 covers the 199 price, so the order can be paid entirely from balance.
		// The end of the test checks 500 − 199 = 301.
		server().store.users.get(uc).put("Balance", 500.0);
		// The user needs a stored address. Without one, submitting and calling are refused, as the
		// third test shows.
		address(uc, "110105");
		MainMenuActivity menu = menu();
		click(category(menu, "包月洗"));
		BookMonthBNoOrderWashing buy = next(BookMonthBNoOrderWashing.class);
		// The buy screen loads its price before anything is clicked. The later balance check
		// depends on this price being 199.
		until("the price", () -> text(buy, R.id.month_price).equals("￥199.00"));
		// its piece-washing link gives an ordinary piece order
		click(buy.findViewById(R.id.month_3));
		PieceActivity piece = next(PieceActivity.class);
		ViewGroup rows = (ViewGroup) piece.findViewById(R.id.piece_product_list);
		// The piece screen lists three product groups. The add button in the first group adds one
		// piece, which the counter must show before checking out.
		until("the groups", () -> rows.getChildCount() == 3);
		click(rows.getChildAt(0).findViewById(R.id.piece_add_9));
		until("one piece", () -> "1".equals(text(piece, R.id.piece_count)));
		click(piece.findViewById(R.id.piece_clear));
		SumbitPieceOrderActivity order = next(SumbitPieceOrderActivity.class);
		until("the slot and the address", () -> text(order, R.id.sumbit_order_slot).length() > 0
				&& text(order, R.id.sumbit_order_name).equals("张三"));
		click(order.findViewById(R.id.sumbit_order_btn));
		next(PayOrderActivity.class);
		// The piece order is stored with OrderCategoryID "1", which marks it as an ordinary piece
		// order rather than a package purchase.
		assertEquals("1", lastOrder(uc).getString("OrderCategoryID"));

		// The buy screen is still alive under the piece screens, so its own submit button can be
		// clicked afterwards.
		click(buy.findViewById(R.id.month_sumbit_order));
		SumbitMonthActivity submit = next(SumbitMonthActivity.class);
		until("the start date, the basket slot and the address", () -> text(submit, R.id.sumbit_order_star_date).length() > 0
				&& text(submit, R.id.sumbit_order_basket_slot).length() > 0 && text(submit, R.id.sumbit_order_name).equals("张三"));
		// the basket the next day, 16:00-18:00
		click(submit.findViewById(R.id.sumbit_order_is_basket));
		Dialog slots = dialog();
		// Scrolling the day wheel by one picks the next day. The picker must load that day's slots
		// before the slot wheel can be moved.
		scroll(slots.findViewById(R.id.province), 1);
		DatePicker picker = (DatePicker) slots.findViewById(R.id.date_picker);
		until("that day's slots", () -> picker.getTimeLists().size() > 0);
		// The slot at index 3 of that day's list must be the 16:00-18:00 slot that is asserted on
		// the screen and on the stored order.
		scroll(slots.findViewById(R.id.city), 3);
		click(slots.findViewById(R.id.sure_selected));
		until("the progress dialog to close", () -> !dialog().isShowing());
		assertEquals("16:00-18:00", text(submit, R.id.sumbit_order_basket_slot));
		click(submit.findViewById(R.id.sumbit_order_btn));
		PayOrderActivity pay = next(PayOrderActivity.class);
		until("the pay methods", () -> text(pay, R.id.pay_balance_text).length() > 0);
		click(pay.findViewById(R.id.user_pay_balance));
		// With all of 199 paid from a balance of 500, nothing remains to pay, which is shown as
		// ￥0.00.
		assertEquals("还需支付￥0.00", text(pay, R.id.pay__surplus_money));
		click(pay.findViewById(R.id.sumbit_pay_btn));
		next(PayOrderResultActivity.class);
		assertEquals("16:00-18:00", lastOrder(uc).getString("DeliTimeGroup"));
		// Buying creates a package with no calls used. It starts on the date the submit screen
		// showed, brings one basket, and leaves 500 − 199 = 301 in the balance.
		JSONObject bought = pkg(uc);
		assertEquals(0, bought.getInt("Used"));
		assertEquals(text(submit, R.id.sumbit_order_star_date), bought.getString("StartDate"));
		assertEquals(1, server().store.users.get(uc).getInt("BasketCount"));
		assertEquals(301.0, server().store.users.get(uc).getDouble("Balance"), 0.001);

		// Once a package exists, the same home row opens BookMonthActivity instead of the buy
		// screen.
		click(category(menu, "包月洗"));
		BookMonthActivity use = next(BookMonthActivity.class);
		// The header counts used services in Chinese numerals: 零 before the first call and 一 after
		// it, as checked below.
		assertTrue(texts(use.getWindow().getDecorView()).contains("自购\t第零次服务（剩余"));
		click(use.findViewById(R.id.month_sumbit_order));
		Dialog call = dialog();
		until("the pickup date and address", () -> text(call, R.id.month_get_date).length() > 0
				&& text(call, R.id.month_recive_name).equals("张三"));
		click(call.findViewById(R.id.sumbit_order));
		until("the call's answer", () -> dialog().findViewById(R.id.messgae) != null);
		// Of the package's 6 calls, one is now used, so the server's answer reports 5 remaining.
		assertEquals("召唤成功，您还剩余5次召唤服务，0次获赠服务", text(dialog(), R.id.messgae));
		assertTrue(texts(use.getWindow().getDecorView()).contains("自购\t第一次服务（剩余"));
		assertEquals(1, pkg(uc).getInt("Used"));
		// The call is added to the package's Calls list. Its order carries the pickup date picked
		// in the dialog and points back to the package through MOrderID.
		JSONObject pickup = server().store.order(pkg(uc).getJSONArray("Calls").getJSONObject(0).getString("OrderID"));
		assertEquals(text(call, R.id.month_get_date), pickup.getString("CollDate"));
		assertEquals(bought.getString("MOrderID"), pickup.getString("MOrderID"));
	}

	@Test
	public void anUnusedSlotGetsTheBasketFirstThenCallsAPickup() throws Exception {
		String uc = login(newMobile());
		address(uc, "110105");
		// pkg(uc, 0) gives a paid package of six calls with none used, so the gallery's selected
		// entry is the first service.
		JSONObject p = pkg(uc, 0);
		BookMonthActivity use = open(uc);
		Gallery gallery = (Gallery) use.findViewById(R.id.gallery1);
		until("the gallery", () -> gallery.getSelectedView() != null);
		click(gallery.getSelectedView());
		ConfirmingSendOnActivity slot = next(ConfirmingSendOnActivity.class);
		assertEquals("第1次服务", text(slot, R.id.title_text));
		click(slot.findViewById(R.id.confirming_call));
		ConfirmingBasketActivity basket = next(ConfirmingBasketActivity.class);
		until("the delivery slot and address", () -> text(basket, R.id.confirming_order_basket_slot).length() > 0
				&& text(basket, R.id.sumbit_order_name).equals("张三"));
		// The basket must be requested and counted (BasketCount 1) before the pickup of this first
		// service can be confirmed.
		click(basket.findViewById(R.id.confirming_get));
		until("the basket's answer", () -> dialog().findViewById(R.id.messgae) != null);
		assertEquals("您的收纳篮配送申请已提交", text(dialog(), R.id.messgae));
		assertEquals(1, server().store.users.get(uc).getInt("BasketCount"));
		// The right button of the answer dialog leads on to the pickup confirmation screen.
		click(dialog().findViewById(R.id.right_btn));
		ConfirmingOrderctivity confirm = next(ConfirmingOrderctivity.class);
		until("the pickup slot and address", () -> text(confirm, R.id.comfirming_order_slot).length() > 0
				&& text(confirm, R.id.comfirming_order_name).equals("张三"));
		click(confirm.findViewById(R.id.comfirming_order_btn));
		until("the call's answer", () -> dialog().findViewById(R.id.messgae) != null);
		assertEquals("您的按月洗服务已经召唤成功", text(dialog(), R.id.messgae));
		// p is the same object the store holds, so the call's update to Used shows here without
		// reading it again.
		assertEquals(1, p.getInt("Used"));
	}

	@Test
	public void buyingAndCallingNeedAnAddressAndTheLastCallUsesThePackageUp() throws Exception {
		String uc = login(newMobile());
		// The submit screen is built directly with the extras the buy screen would pass: a basket
		// count of "0" and the money "199.00".
		launch();
		Intent intent = new Intent().putExtra("basket_count", "0").putExtra("order_money", "199.00");
		SumbitMonthActivity submit = Robolectric.buildActivity(SumbitMonthActivity.class, intent).setup().get();
		until("the start date", () -> text(submit, R.id.sumbit_order_star_date).length() > 0);
		click(submit.findViewById(R.id.sumbit_order_btn));
		// Without an address the submit only shows a toast, and the server must hold no order for
		// this user.
		assertEquals("您还没有没有地址信息哦", toast());
		final String buyer = uc;
		assertEquals(0, server().store.orders.stream().filter(o -> o.optString("UserCode").equals(buyer)).count());

		// With five of six calls used, one call remains. Without an address it is still refused,
		// and Used stays 5.
		JSONObject p = pkg(uc, 5);
		BookMonthActivity use = open(uc);
		click(use.findViewById(R.id.month_sumbit_order));
		Dialog call = dialog();
		until("the pickup date", () -> text(call, R.id.month_get_date).length() > 0);
		click(call.findViewById(R.id.sumbit_order));
		assertEquals("您还没有没有地址信息哦", toast());
		assertEquals(5, p.getInt("Used"));

		// A second user, this time with an address, gets the same five-used package, so the sixth
		// and last call can go through.
		uc = login(newMobile());
		address(uc, "110105");
		p = pkg(uc, 5);
		use = open(uc);
		assertTrue(texts(use.getWindow().getDecorView()).contains("自购\t第五次服务（剩余"));
		click(use.findViewById(R.id.month_sumbit_order));
		Dialog last = dialog();
		until("the pickup date and address", () -> text(last, R.id.month_get_date).length() > 0
				&& text(last, R.id.month_recive_name).equals("张三"));
		click(last.findViewById(R.id.sumbit_order));
		until("the call's answer", () -> dialog().findViewById(R.id.messgae) != null);
		// After the last call, 0 calls remain. Confirming the dialog then reports the package as
		// used up, opens the buy screen, and the server reports an OrderCount of −1.
		assertEquals("召唤成功，您还剩余0次召唤服务，0次获赠服务", text(dialog(), R.id.messgae));
		assertEquals(6, p.getInt("Used"));
		click(dialog().findViewById(R.id.right_btn));
		assertEquals("您的服务已经全部用完", toast());
		next(BookMonthBNoOrderWashing.class);
		assertEquals(-1, monthData(uc).getInt("OrderCount"));
	}

	/** The app started (server address and URL table), then BookMonthActivity as the home row opens it, with the user's package data from the server. */
	static BookMonthActivity open(String uc) throws Exception {
		launch();
		// The package data is passed to the screen as JSON text in the "order_data" extra.
		Intent intent = new Intent().putExtra("order_data", monthData(uc).toString());
		return Robolectric.buildActivity(BookMonthActivity.class, intent).setup().get();
	}

	/** The user's package data as URL_User_MyOrderMonth answers it. */
	static JSONObject monthData(String uc) throws Exception {
		// The "\\A" delimiter matches only at the start of the input, so next() returns the whole
		// reply as one token.
		String reply = new Scanner(new java.net.URL(server().base() + "api/URL_User_MyOrderMonth/" + uc).openStream(), "UTF-8")
				.useDelimiter("\\A").next();
		// Only the ReturnObject part is kept, since that is the part the screens receive.
		return new JSONObject(reply).getJSONObject("ReturnObject");
	}

	/** The user's bought package on the server. */
	static JSONObject pkg(String uc) {
		// Returns the first package of the user with TypeID "1". If there are several, the
		// earliest added wins. If there are none, it returns null.
		for (JSONObject p : server().store.packages)
			if (p.optString("UserCode").equals(uc) && "1".equals(p.optString("TypeID")))
				return p;
		return null;
	}

	/** A paid package of the user on the server, with that many calls used. */
	static JSONObject pkg(String uc, int used) throws Exception {
		// Each used call gets its own new order id with the "S" prefix. For example, used 5 gives
		// five entries in Calls.
		JSONArray calls = new JSONArray();
		for (int i = 0; i < used; i++)
			calls.put(new JSONObject().put("OrderID", server().store.newId("S")));
		// The package has 6 calls in total and runs from today to one month later. With used equal
		// to 6, no calls are left.
		JSONObject p = new JSONObject().put("MOrderID", server().store.newId("")).put("UserCode", uc).put("TypeID", "1")
				.put("Total", 6).put("Used", used).put("StartDate", LocalDate.now().toString())
				.put("EndDate", LocalDate.now().plusMonths(1).toString()).put("Calls", calls);
		server().store.packages.add(p);
		return p;
	}

	@Test
	public void aDayWithoutSlotsIsAskedForOnceMoreThenTheScreensRest() throws Exception {
		String uc = login(newMobile());
		JSONObject p = pkg(uc, 0);
		AtomicInteger asked = new AtomicInteger();
		// The returned route is the one that was in place before, and finally puts it back once
		// the three screens have been checked.
		StubServer.Route slots = noSlots(asked);
		try {
			open(uc);
			// Each screen in turn (the package page, the submit screen and the basket screen) must
			// ask for slots at most twice and then close its progress dialog.
			rest(asked);
			Intent intent = new Intent().putExtra("basket_count", "0").putExtra("order_money", "199.00");
			Robolectric.buildActivity(SumbitMonthActivity.class, intent).setup();
			rest(asked);
			intent = new Intent().putExtra("m_order_id", p.getString("MOrderID"));
			Robolectric.buildActivity(ConfirmingBasketActivity.class, intent).setup();
			rest(asked);
		} finally {
			server().route(StubServer.pathOf("URL_Order_CollTimeSpanApp"), slots);
		}
	}

	@Test
	public void submittingWithoutLoadedDatesEndsTheProgressWithTheLoadError() throws Exception {
		String uc = login(newMobile());
		address(uc, "110105");
		JSONObject p = pkg(uc, 0);
		String err = RuntimeEnvironment.getApplication().getString(R.string.load_err);
		// Both date routes answer with an empty body, so no pickup dates load. The old routes are
		// kept so finally can restore them.
		StubServer.Route month = swap("URL_Order_CollDateMonth", r -> ""), days = swap("URL_Order_CollDateAPP", r -> "");
		try {
			BookMonthActivity use = open(uc);
			click(use.findViewById(R.id.month_sumbit_order));
			Dialog call = dialog();
			until("the address", () -> text(call, R.id.month_recive_name).equals("张三"));
			click(call.findViewById(R.id.sumbit_order));
			// The click is checked at once, without waiting. The progress dialog must already be
			// closed, the load error shown, and the package's Used still 0.
			assertFalse(dialog().isShowing());
			assertEquals(err, toast());
			assertEquals(0, p.getInt("Used"));

			Intent intent = new Intent().putExtra("basket_count", "0").putExtra("order_money", "199.00");
			SumbitMonthActivity submit = Robolectric.buildActivity(SumbitMonthActivity.class, intent).setup().get();
			until("the address", () -> text(submit, R.id.sumbit_order_name).equals("张三"));
			click(submit.findViewById(R.id.sumbit_order_btn));
			assertFalse(dialog().isShowing());
			assertEquals(err, toast());

			intent = new Intent().putExtra("m_order_id", p.getString("MOrderID"));
			ConfirmingBasketActivity basket = Robolectric.buildActivity(ConfirmingBasketActivity.class, intent).setup().get();
			until("the address", () -> text(basket, R.id.sumbit_order_name).equals("张三"));
			click(basket.findViewById(R.id.confirming_get));
			assertFalse(dialog().isShowing());
			assertEquals(err, toast());
			// The refused basket request must not add a basket to the user.
			assertEquals(0, server().store.users.get(uc).optInt("BasketCount"));
		} finally {
			server().route(StubServer.pathOf("URL_Order_CollDateMonth"), month);
			server().route(StubServer.pathOf("URL_Order_CollDateAPP"), days);
		}
	}

	@Test
	public void thePackagePageShowsAWholePriceAndEndsAFailedLoadOrRefresh() throws Exception {
		String uc = login(newMobile());
		launch();
		Intent none = new Intent().putExtra("order_data", monthData(uc).toString());
		// The product route answers a price of 199 and an old price of 299, which the screen must
		// show with two decimals.
		StubServer.Route products = swap("URL_Product_ProInfo", r -> new JSONArray().put(new JSONObject().put("Price", 199).put("OldPrice", 299)));
		try {
			BookMonthBNoOrderWashing buy = Robolectric.buildActivity(BookMonthBNoOrderWashing.class, none).setup().get();
			until("the price", () -> text(buy, R.id.month_price).equals("￥199.00"));
			assertEquals("包月洗原价￥299.00", text(buy, R.id.month_old_price));
			// With an empty product answer, the second buy screen has no price. Its submit must
			// only show a toast and must open no screen.
			server().route(StubServer.pathOf("URL_Product_ProInfo"), r -> "");
			BookMonthBNoOrderWashing unpriced = Robolectric.buildActivity(BookMonthBNoOrderWashing.class, none).setup().get();
			until("the load error", () -> !dialog().isShowing());
			// Toasts are compared by count, not by text, so any refusal message passes as long as
			// a new one appears.
			int toasts = ShadowToast.shownToastCount();
			click(unpriced.findViewById(R.id.month_sumbit_order));
			until("the refusal", () -> ShadowToast.shownToastCount() > toasts);
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			server().route(StubServer.pathOf("URL_Product_ProInfo"), products);
		}

		BookMonthBNoOrderWashing buy = Robolectric.buildActivity(BookMonthBNoOrderWashing.class, none).setup().get();
		pkg(uc, 0);
		BookMonthActivity use = open(uc);
		String ip = UserData.getIp(use);
		// Pointing the stored IP at port 1 on the local host makes the refresh requests fail. The
		// old IP is restored in finally so later tests reach the server again.
		UserData.saveIp(use, "http://127.0.0.1:1/");
		try {
			for (PullDownScrollView page : new PullDownScrollView[] { (PullDownScrollView) buy.findViewById(R.id.refresh_root),
					(PullDownScrollView) use.findViewById(R.id.refresh_root) }) {
				// A move to y 2000 followed by an up pulls the header fully open and releases it,
				// which starts a refresh. A top margin of 0 means open, and it must drop below
				// zero once the failed refresh ends.
				long t = SystemClock.uptimeMillis();
				page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 2000, 0));
				page.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 2000, 0));
				LinearLayout.LayoutParams header = (LinearLayout.LayoutParams) page.getChildAt(0).getLayoutParams();
				assertEquals(0, header.topMargin);
				until("the header to close", () -> header.topMargin < 0);
			}
		} finally {
			UserData.saveIp(use, ip);
		}
	}

	/** Lets the screen's slot requests come in for a second and its progress end: one or two requests, no more. */
	private static void rest(AtomicInteger asked) throws Exception {
		// The one-second count starts only after the first request, so a slow first request cannot
		// be mistaken for no repeats.
		until("a slot request", () -> asked.get() > 0);
		// For 1000 ms the main looper is idled every 20 ms, which gives any repeated slot requests
		// time to arrive.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		until("the progress dialog to close", () -> !dialog().isShowing());
		// More than two requests would mean the screen keeps asking on an empty day.
		assertTrue("slot requests: " + asked.get(), asked.get() <= 2);
		// The counter is reset so the next screen is counted from zero.
		asked.set(0);
	}

	@Test
	public void aCallAsksForEmptySlotsOnceAndEachRefusalClosesTheProgress() throws Exception {
		String uc = login(newMobile());
		launch();
		Intent intent = new Intent().putExtra("m_order_id", pkg(uc, 0).getString("MOrderID"));
		String slots = "URL_Order_CollTimeSpanApp", days = "URL_Order_CollDateAPP";
		// The current slot and day routes are kept before noSlots and the empty days route replace
		// them, so finally can restore both.
		StubServer.Route slotRoute = routeOf(slots), dayRoute = routeOf(days);
		AtomicInteger asked = new AtomicInteger();
		try {
			// no slots on the first day: asked once more, then no more
			noSlots(asked);
			ConfirmingOrderctivity confirm = Robolectric.buildActivity(ConfirmingOrderctivity.class, intent).setup().get();
			until("the pickup date", () -> text(confirm, R.id.comfirming_order_date).length() > 0 && asked.get() > 0);
			// Idling 1.5 seconds gives repeated requests time to arrive. The limit is one request
			// plus one retry.
			idle(1500);
			assertTrue(asked.get() <= 2);
			assertFalse(dialog().isShowing());
			click(confirm.findViewById(R.id.comfirming_order_btn));
			// With no address yet, the confirm button shows the address toast and leaves no
			// progress dialog open.
			assertEquals("您还没有没有地址信息哦", toast());
			assertFalse(dialog().isShowing());

			// an address but no pickup dates
			server().route(StubServer.pathOf(days), r -> "");
			address(uc, "110105");
			ConfirmingOrderctivity noDate = Robolectric.buildActivity(ConfirmingOrderctivity.class, intent).setup().get();
			until("the address", () -> text(noDate, R.id.comfirming_order_name).equals("张三"));
			click(noDate.findViewById(R.id.comfirming_order_btn));
			// With an address but no pickup dates, the click reports the network error and closes
			// the progress dialog.
			assertEquals("网络连接失败，请稍后再试", toast());
			assertFalse(dialog().isShowing());
		} finally {
			server().route(StubServer.pathOf(slots), slotRoute);
			server().route(StubServer.pathOf(days), dayRoute);
		}

		// opened offline: the loads' failure is told
		ShadowToast.reset();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network makes the screen see itself as offline. The saved network info is
		// restored in finally for the later tests.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			Robolectric.buildActivity(ConfirmingOrderctivity.class, intent).setup();
			until("the load error", () -> "网络连接失败，请稍后再试".equals(toast()));
		} finally {
			shadowOf(connectivity).setActiveNetworkInfo(online);
		}
	}
}
