/*
 * Runs the order list, order details, tracking and cancel flows under Robolectric against the
 * in-process StubServer, with orders put straight into its Store. order() builds an order in the
 * Store's schema while holding the Store's lock. orderTab() opens the main menu's order tab and
 * waits until the first load has finished. Each test then clicks views and polls with until() for
 * the server's answers. Tests that swap a route or drop the network do so inside try and undo it
 * in finally, so later tests get the normal routes and connectivity.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenromex.adapter.MyOrderAdapter;
import com.zenromex.fragment.HomeFragment;
import com.zenromex.server.PayApi;
import com.zenromex.server.Store;
import com.zenromex.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MyOrderTest extends AppTest {

	/** An order of two shirts (40 yuan) in Store's order schema; unpaid, or paid through PayApi. */
	static JSONObject order(String uc, boolean paid) throws Exception {
		// The Store is shared with the server's request handling, and the test body also locks it
		// around markPaid. Building, adding and marking the order under one lock means a request
		// never sees an order without its fields or half paid.
		Store st = server().store;
		synchronized (st) {
			// The price is 2 shirts at 20, giving the 40 that the rows show as "￥40". Status 1 is
			// the unpaid state that the cancel tests start from.
			JSONObject o = new JSONObject().put("OrderID", st.newId("")).put("UserCode", uc).put("OrderCategoryID", "1")
					.put("CategoryName", "单件洗").put("Status", 1).put("RealPrice", 40.0).put("PaidMoney", 0.0).put("AppendMoney", 0.0)
					.put("Items", new JSONArray().put(new JSONObject().put("CategoryName", "上衣").put("ProductName", "衬衫")
							.put("Count", 2).put("Price", 20.0)))
					.put("ReceiveName", "张三").put("RAddress", "北京市朝阳区建国路1号").put("CollDate", "2015-12-01")
					.put("CollTimeGroup", "09:00-12:00").put("CreateTime", "2015-11-30 10:00:00");
			st.orders.add(o);
			// After markPaid with "1", the tests read Status 2 on the order and expect it in the
			// in-service tab.
			if (paid)
				PayApi.markPaid(st, o, "1");
			return o;
		}
	}

	static boolean shows(Activity a, int id) {
		// findViewById returns null when the id is not in the current layout, and isShown is false
		// when the view or any ancestor is hidden. Either case counts as not shown.
		return a.findViewById(id) != null && a.findViewById(id).isShown();
	}

	static MainMenuActivity orderTab() {
		final MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.order_tab));
		// Either the list with rows or the empty view ends the wait, so callers run only after the
		// first page has been answered.
		until("the order list", () -> shows(menu, R.id.order_has_data) || shows(menu, R.id.my_order_no_data));
		return menu;
	}

	@Test
	public void anUnpaidOrderIsCancelledUnderWaitPay() throws Exception {
		final JSONObject o = order(login(newMobile()), false);
		final MainMenuActivity menu = orderTab();
		until("the row", () -> shows(menu, R.id.order_number));
		assertEquals(o.getString("OrderID"), text(menu, R.id.order_number));
		assertEquals("￥40", text(menu, R.id.order_total_money));
		// The row joins CollDate and CollTimeGroup with a space.
		assertEquals("2015-12-01 09:00-12:00", text(menu, R.id.order_time_money));

		click(menu.findViewById(R.id.order_cancel_left));
		until("the cancel", () -> "取消成功".equals(toast()));
		until("the empty list", () -> shows(menu, R.id.my_order_no_data));
		assertTrue(shows(menu, R.id.right_btn));
		// The cancel goes through the server, which sets the stored order's Status to -1. The
		// emptied wait-pay list then shows its empty view and the right button.
		assertEquals(-1, o.getInt("Status"));
	}

	@Test
	public void aPaidOrdersDetailsAndLogistics() throws Exception {
		order(login(newMobile()), true);
		final MainMenuActivity menu = orderTab();
		click(menu.findViewById(R.id.order_severing));
		// A paid order is listed under the in-service tab, so that tab is clicked before the row
		// is awaited.
		until("the row", () -> shows(menu, R.id.order_state));
		assertEquals("清洗前检查发现瑕疵，等待您确认", text(menu, R.id.order_state));

		click(menu.findViewById(R.id.order_imformation_layout));
		final OrderDetialsActivty detail = next(OrderDetialsActivty.class);
		until("the detail", () -> "张三".equals(text(detail, R.id.order_detials_receive_name)));
		assertEquals("￥40", text(detail, R.id.details_product_money));
		String items = texts(detail.findViewById(R.id.order_details_pro_list));
		// The texts of the item list are compared as pieces joined by newlines: group and price,
		// then name, "×", count and price, plus the defect marker.
		assertTrue(items, items.contains("上衣\n￥40") && items.contains("衬衫\n×\n2\n￥40") && items.contains("瑕疵"));

		click(detail.findViewById(R.id.right_text));
		final LogisticsActivity track = next(LogisticsActivity.class);
		until("the tracking", () -> shows(track, R.id.logistics_has_data));
		assertEquals("清洗前检查发现瑕疵，等待您确认", text(track, R.id.logistics_pro_state));
		assertEquals("40%", text(track, R.id.logistics_pro_value));
		assertEquals("上门取件，送洗", text(track, R.id.logistics_state_1));
		String earlier = texts(track.findViewById(R.id.logistic_list));
		assertTrue(earlier, earlier.contains("已付款，等待上门取件") && earlier.contains("订单已提交"));
	}

	@Test
	public void theOrderChecks() throws Exception {
		String uc = login(newMobile());
		// Ten orders plus the newest make 11, so the first page holds 10 and the second page holds
		// 1.
		for (int i = 0; i < 10; i++)
			order(uc, false);
		final JSONObject newest = order(uc, false);
		final MainMenuActivity menu = orderTab();
		final ListView list = (ListView) menu.findViewById(R.id.order_list);
		// 12 is 10 rows plus the list's header and footer.
		until("page one", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		// page two through the footer: 10 rows plus header and footer, then 11
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		click(footer);
		until("page two", () -> list.getAdapter().getCount() == 13);
		assertEquals("没有更多数据了", ((TextView) footer.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());

		// the newest order got paid meanwhile: its cancel is refused and it stays
		synchronized (server().store) {
			// The list still shows the order as unpaid, so the cancel reaches the server and is
			// refused there. Status stays at 2.
			PayApi.markPaid(server().store, newest, "1");
		}
		until("the first row", () -> shows(menu, R.id.order_number) && newest.getString("OrderID").equals(text(menu, R.id.order_number)));
		click(menu.findViewById(R.id.order_cancel_left));
		until("the refusal", () -> "该订单已支付，无法取消".equals(toast()));
		assertEquals(2, newest.getInt("Status"));

		// an appended amount on an order in service is paid from its row (PayType 2)
		newest.put("AppendMoney", 15.0);
		click(menu.findViewById(R.id.order_severing));
		until("the appended amount", () -> shows(menu, R.id.order_append_right));
		assertEquals("追加支付（￥15）", text(menu, R.id.order_append_right));
		click(menu.findViewById(R.id.order_append_right));
		final Intent[] pay = new Intent[1];
		// getNextStartedActivity hands out each started intent only once, so the polled intent is
		// kept in an array that the lambda can write to.
		until("the cashier", () -> (pay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(PayOrderActivity.class.getName(), pay[0].getComponent().getClassName());
		// OrderID and PayType are joined so a mismatch in either shows up in one failure message.
		assertEquals(newest.getString("OrderID") + "/2", pay[0].getStringExtra("OrderID") + "/" + pay[0].getStringExtra("PayType"));

		// the defect: wash anyway, then the choice shows in place of the buttons
		final OrderDetialsActivty detail = Robolectric.buildActivity(OrderDetialsActivty.class,
				new Intent().putExtra("order_id", newest.getString("OrderID"))).setup().get();
		until("the defect", () -> shows(detail, R.id.details_item_flaw_layout) && "瑕疵".equals(text(detail, R.id.details_item_flaw_tit)));
		click(detail.findViewById(R.id.details_item_flaw_layout));
		assertTrue(shows(detail, R.id.details_item_flaw_btn_layout));
		final GridView pics = (GridView) detail.findViewById(R.id.details_item_flaw_pics);
		until("the defect photo", () -> pics.getChildCount() == 1 && pics.getChildAt(0).findViewById(R.id.order_flaw_pic).hasOnClickListeners());
		click(pics.getChildAt(0).findViewById(R.id.order_flaw_pic));
		assertEquals(server().base() + "img/defect", next(PictureActiity.class).getIntent().getStringExtra("image_url"));
		click(detail.findViewById(R.id.details_item_flaw_washing));
		// Choosing to wash sets DefectSureStatus "2" on the order's first item, and the content
		// with the buttons is then hidden.
		until("the choice", () -> "2".equals(newest.getJSONArray("Items").getJSONObject(0).optString("DefectSureStatus"))
				&& !shows(detail, R.id.details_item_flaw_content_layout));
		click(detail.findViewById(R.id.details_item_flaw_layout));
		assertEquals("您已确认继续洗涤", text(detail, R.id.details_item_flaw_is_washing));
		assertFalse(shows(detail, R.id.details_item_flaw_btn_layout));
	}

	@Test
	public void theScreensOpenedByClassName() throws Exception {
		String uc = login(newMobile());
		final JSONObject paid = order(uc, true), unpaid = order(uc, false);
		// The main menu is opened before the order screens are built straight from their class
		// names.
		menu();
		// MyorderActivity cancels the order of the row tapped
		final MyorderActivity orders = Robolectric.buildActivity(MyorderActivity.class).setup().get();
		until("the row", () -> shows(orders, R.id.order_cancel_left));
		click(orders.findViewById(R.id.order_cancel_left));
		// Only the unpaid order has a cancel button. Its Status turning -1 shows that the tap
		// cancelled that row's own order.
		until("the cancel", () -> unpaid.getInt("Status") == -1 && "取消成功".equals(toast()));

		final OrderDetailsMainActivity main = Robolectric.buildActivity(OrderDetailsMainActivity.class,
				new Intent().putExtra("order_id", paid.getString("OrderID"))).setup().get();
		until("the detail", () -> shows(main, R.id.order_detials_receive_name) && "张三".equals(text(main, R.id.order_detials_receive_name)));
		click(main.findViewById(R.id.order_logistics));
		// OrderDetailsMainActivity shows the tracking in its own window, with the title changed,
		// instead of starting LogisticsActivity.
		until("the tracking", () -> shows(main, R.id.logistics_has_data));
		assertEquals("物流状态", text(main, R.id.title_text));
		assertEquals("上门取件，送洗", text(main, R.id.logistics_state_1));
	}

	@Test
	public void offlineTheTrackingHidesItsProgress() throws Exception {
		JSONObject o = order(login(newMobile()), true);
		launch();
		// network(null) returns the NetworkInfo it replaces, so finally can put it back.
		NetworkInfo had = network(null);
		try {
			final LogisticsActivity track = Robolectric.buildActivity(LogisticsActivity.class,
					new Intent().putExtra("order_id", o.getString("OrderID"))).setup().get();
			until("the error", () -> "获取物流信息失败".equals(toast()));
			// When the tracking load fails, the progress bar is hidden and the no-data view takes
			// its place.
			assertFalse(shows(track, R.id.progressBar));
			assertTrue(shows(track, R.id.logistics_no_data));
		} finally {
			network(had);
		}
	}

	@Test
	public void myOrdersKeepTheirPagesThroughFailuresReturnsAndCancels() throws Exception {
		String uc = login(newMobile());
		// Eleven orders give 12 adapter entries for page one and 13 after page two.
		for (int i = 0; i < 11; i++)
			order(uc, false);
		menu();
		// the server fails the first load: the empty view takes the progress view's place
		StubServer.Route orders = swap("URL_User_MyOrder", r -> "");
		ActivityController<MyorderActivity> c;
		try {
			c = Robolectric.buildActivity(MyorderActivity.class).setup();
			until("the load error", () -> "网络连接失败，请稍后再试".equals(toast()));
		} finally {
			swap("URL_User_MyOrder", orders);
		}
		final MyorderActivity screen = c.get();
		assertFalse(shows(screen, R.id.item_progressBar));
		assertTrue(shows(screen, R.id.my_order_no_data));

		// page two fails offline, then comes on the next try
		final ListView list = (ListView) screen.findViewById(R.id.order_list);
		// Clicking the wait-pay tab loads page one again now that the route is restored.
		click(screen.findViewById(R.id.order_wait_pay));
		until("page one", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		NetworkInfo had = network(null);
		// The load-more fails with both the network and the route cut, and the screen shows its
		// retry view.
		orders = swap("URL_User_MyOrder", r -> "");
		try {
			click(footer);
			until("the retry view", () -> shows(screen, R.id.net_work));
		} finally {
			swap("URL_User_MyOrder", orders);
			network(had);
		}
		// The same footer view is clicked again once the route and the network are back.
		click(footer);
		until("page two", () -> list.getAdapter().getCount() == 13);

		// back on the screen, the list starts again from page one
		c.pause().resume();
		until("page one again", () -> shows(screen, R.id.order_has_data) && list.getAdapter().getCount() == 12);

		// a cancel after page two reloads from page one
		click(footer);
		until("page two again", () -> list.getAdapter().getCount() == 13);
		click(screen.findViewById(R.id.order_cancel_left));
		until("the cancel", () -> "取消成功".equals(toast()));
		// One of the 11 orders is cancelled, leaving 10. Page one is full again at 12 entries, and
		// no page-two entry remains.
		until("the ten left", () -> shows(screen, R.id.order_has_data) && list.getAdapter().getCount() == 12);
	}

	@Test
	public void theDetailsAnswerAfterTheScreenWasLeft() throws Exception {
		final JSONObject paid = order(login(newMobile()), true);
		menu();
		// The details activity is paused, stopped and destroyed inside answerAfter for the details
		// route, so that route's answer arrives after the screen has been left. The test passes as
		// long as that answer causes no failure.
		answerAfter("URL_User_MyOrderDetail", () -> Robolectric.buildActivity(OrderDetailsMainActivity.class,
				new Intent().putExtra("order_id", paid.optString("OrderID"))).setup().pause().stop().destroy());
	}

	@Test
	public void theListKeepsItsPagesThroughAFailedPageACancelAndAReturn() throws Exception {
		String uc = login(newMobile());
		final List<String> ids = new ArrayList<String>(); // newest first, as the list shows them
		// Each new ID is put at index 0, so ids holds the newest order first, as the list shows
		// it. With 25 orders, pages one and two give 12 and 22 entries.
		for (int i = 0; i < 25; i++)
			ids.add(0, order(uc, false).getString("OrderID"));
		final String path = StubServer.pathOf("URL_User_MyOrder");
		final StubServer.Route orders = routeOf("URL_User_MyOrder");
		// While failing is positive, each request uses up one count and gets an empty answer.
		// Setting it to 1 fails exactly the next load.
		final AtomicInteger failing = new AtomicInteger();
		// A latch with count 0 lets every request through. It is swapped for a count-1 latch when
		// an answer must be held back.
		final CountDownLatch[] gate = { new CountDownLatch(0) };
		server().route(path, r -> {
			// The wait is capped at 10 seconds, so a latch that is never released cannot block the
			// route forever.
			gate[0].await(10, TimeUnit.SECONDS);
			return failing.getAndDecrement() > 0 ? "" : orders.answer(r);
		});
		try {
			final MainMenuActivity menu = orderTab();
			final ListView list = (ListView) menu.findViewById(R.id.order_list);
			until("page one", () -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
			// page two fails once; the next load-more asks for page two again
			failing.set(1);
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			settle();
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			// The failed request does not move the page on. The retry asks for page two again, so
			// the count reaches 22 and not 32.
			until("pages one and two", () -> list.getAdapter().getCount() == 22);

			// page three fails offline; the retry reloads from page one
			ConnectivityManager connectivity = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo online = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			failing.set(1);
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			settle();
			shadowOf(connectivity).setActiveNetworkInfo(online);
			// After the network is back, the retry button reloads from page one, with the newest
			// order first.
			click(menu.findViewById(R.id.net_no_work));
			until("page one after the retry", () -> list.getAdapter().getCount() == 12 && shows(menu, R.id.order_number)
					&& ids.get(0).equals(text(menu, R.id.order_number)));

			// a cancel after page two reloads from page one
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			until("page two", () -> list.getAdapter().getCount() == 22);
			click(menu.findViewById(R.id.order_cancel_left));
			until("the cancel", () -> "取消成功".equals(toast()));
			until("page one again", () -> list.getAdapter().getCount() == 12 && shows(menu, R.id.order_number)
					&& ids.get(1).equals(text(menu, R.id.order_number)));

			// coming back to the screen (e.g. from the cashier) reloads from page one
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			until("page two", () -> list.getAdapter().getCount() == 22);
			// Activity's hidden performPause and performResume are called directly, with false and
			// "back" as the resume arguments. This runs only the activity's own pause and resume
			// path, as when coming back from another screen.
			ReflectionHelpers.callInstanceMethod(Activity.class, menu, "performPause");
			ReflectionHelpers.callInstanceMethod(Activity.class, menu, "performResume",
					ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
			until("page one on return", () -> list.getAdapter().getCount() == 12 && shows(menu, R.id.order_number)
					&& ids.get(1).equals(text(menu, R.id.order_number)));

			// a failed page that comes after the user moved to the home tab
			gate[0] = new CountDownLatch(1);
			failing.set(1);
			click(list.getAdapter().getView(list.getCount() - 1, null, list));
			click(menu.findViewById(R.id.home_tab));
			until("the home tab", () -> shown(menu) instanceof HomeFragment);
			gate[0].countDown();
			settle();
		} finally {
			// The latch is released again in case the test stopped while holding it, so no request
			// stays blocked before the route is restored.
			gate[0].countDown();
			server().route(path, orders);
		}
	}

	@Test
	public void aRowKeepsItsOwnOrdersIconWhenAnEarlierOneComesLate() throws Exception {
		// The "own" and "late" prefixes with newMobile give the two rows separate image names. Row
		// 0 loads own and row 1 loads late, using the order_icon view.
		String own = "own" + newMobile(), late = "late" + newMobile();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String icon : new String[] { own, late }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("IconUrl", server().base() + "img/" + icon);
			rows.add(row);
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		keepsItsOwnImage(new MyOrderAdapter(new android.os.Handler(), a, rows, 1), 0, own, 1, late, R.id.order_icon);
	}
}
