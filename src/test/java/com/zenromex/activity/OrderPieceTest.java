/*
 * Places orders for washing by piece and for shoes, from the menu category through the submit
 * screen to the cashier, and checks what the StubServer's Store then holds. It also covers the
 * submit screen without an address, offline or with failing routes, its pickup-date dialog, and
 * the product lists when their loads fail. Some tests open screens from the menu and others build
 * activities directly with the intent extras the lists pass on. Each route that is replaced, and
 * the connectivity where it is cut, is restored in finally so that later tests are not affected.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.server.StubServer;
import com.zenromex.unit.SelecetDate;
import com.zenromex.view.pickerView.DatePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Map;

public class OrderPieceTest extends AppTest {

	@Test
	public void pieceOrderReachesTheCashierAndTheServerHoldsItUnpaid() throws Exception {
		String user = login(newMobile());
		// address returns the ID of the address it adds, which the stored order must later carry
		// as AddressId.
		String addressId = address(user, "110105");
		MainMenuActivity menu = menu();
		click(category(menu, "按件洗"));
		final PieceActivity piece = next(PieceActivity.class);
		final ViewGroup rows = (ViewGroup) piece.findViewById(R.id.piece_product_list);
		until("the three groups", () -> rows.getChildCount() == 3);
		assertTrue(texts(rows).contains("衬衫/T恤"));
		// two shirts and a down jacket: 2 x 10 + 30
		click(rows.getChildAt(0).findViewById(R.id.piece_add_9));
		click(rows.getChildAt(0).findViewById(R.id.piece_add_9));
		click(rows.getChildAt(2).findViewById(R.id.piece_add_9));
		until("the totals", () -> "3".equals(text(piece, R.id.piece_count)));
		assertEquals("￥50.00", text(piece, R.id.piece_price_toatal));
		assertEquals(View.VISIBLE, piece.findViewById(R.id.piece_montey_hint).getVisibility());
		click(rows.getChildAt(0).findViewById(R.id.piece_unfold_pro_9));
		until("the group's clothes", () -> texts(rows.getChildAt(0)).contains("POLO衫"));
		// When something is chosen and the user is logged in, piece_clear leads to the submit
		// screen. With nothing chosen, or with no login, bothListsWantAnItemAndThenALogin shows
		// what it does instead.
		click(piece.findViewById(R.id.piece_clear));

		final SumbitPieceOrderActivity submit = next(SumbitPieceOrderActivity.class);
		// The screen loads the address and the default pickup slot on its own, and the test waits
		// until both are filled in.
		until("the address, the date and the slot", () -> text(submit, R.id.sumbit_order_slot).length() > 0
				&& text(submit, R.id.sumbit_order_name).length() > 0);
		assertEquals("￥50.00", text(submit, R.id.sumbit_order_money));
		assertEquals("x3", text(submit, R.id.sumbitr_date_or_counts));
		assertEquals("北京市朝阳区望京街10号", text(submit, R.id.address_detail));
		// the day after tomorrow, third slot
		click(submit.findViewById(R.id.sumbit_select_get_order_time));
		final Dialog d = dialog();
		// Scrolling the day column by 2 picks the day after tomorrow. The slots for that day must
		// arrive before the slot column can be scrolled, so the test waits for the picker's list.
		scroll(d.findViewById(R.id.province), 2);
		final DatePicker picker = (DatePicker) d.findViewById(R.id.date_picker);
		until("that day's slots", () -> picker.getTimeLists().size() > 0);
		// Index 2 in the slot column is the third slot, 14:00-16:00. The stored order records it
		// as CollTimeGroupID "3".
		scroll(d.findViewById(R.id.city), 2);
		click(d.findViewById(R.id.sure_selected));
		assertEquals("后天", text(submit, R.id.sumbit_order_day));
		assertEquals("14:00-16:00", text(submit, R.id.sumbit_order_slot));
		// The date shown is read before submitting, so that it can be compared with the stored
		// order's CollDate.
		String date = text(submit, R.id.sumbit_order_date);
		click(submit.findViewById(R.id.sumbit_order_btn));

		final PayOrderActivity pay = next(PayOrderActivity.class);
		JSONObject order = lastOrder(user);
		assertEquals(pay.getIntent().getStringExtra("OrderID"), order.getString("OrderID"));
		assertEquals(1, order.getInt("Status"));
		assertEquals("1", order.getString("OrderCategoryID"));
		assertEquals(50.0, order.getDouble("RealPrice"), 0.001);
		assertEquals(addressId, order.getString("AddressId"));
		assertEquals(date, order.getString("CollDate"));
		assertEquals("3", order.getString("CollTimeGroupID"));
		assertEquals("001x2,003x1", items(order));
		until("the cashier's amount", () -> text(pay, R.id.pay_money).length() > 0);
		// The cashier shows the amount with one decimal place ("￥50.0"), while the submit screen
		// shows two.
		assertEquals("￥50.0", text(pay, R.id.pay_money));
	}

	@Test
	public void shoeOrderReachesTheCashierAndTheServerHoldsItUnpaid() throws Exception {
		String user = login(newMobile());
		address(user, "110105");
		MainMenuActivity menu = menu();
		click(category(menu, "洗鞋"));
		final WashingShoeActvity shoes = next(WashingShoeActvity.class);
		final ListView list = (ListView) shoes.findViewById(R.id.product_listView);
		until("the shoe types", () -> list.getChildCount() == 3);
		assertTrue(texts(list).contains("￥25/双"));
		// one tap at a time: each row's tap is handled before the next
		tap(list.getChildAt(0).findViewById(R.id.shoe_add));
		tap(list.getChildAt(0).findViewById(R.id.shoe_add));
		tap(list.getChildAt(1).findViewById(R.id.shoe_add));
		until("the totals", () -> "3".equals(text(shoes, R.id.washing_count)));
		assertEquals("￥80.00", text(shoes, R.id.washing_price_toatal));

		// Clicking the body of row 2, rather than its add button, opens what that shoe type
		// washes, under its 45 price title.
		click(list.getChildAt(2).findViewById(R.id.shoe_body_layout));
		final WashingShoeDeatisActivity details = next(WashingShoeDeatisActivity.class);
		assertEquals("45元可洗范围", text(details, R.id.title_text));
		final ListView items = (ListView) details.findViewById(R.id.product_listView);
		until("what boots it washes", () -> items.getChildCount() == 3);
		assertTrue(texts(items).contains("雪地靴"));

		click(shoes.findViewById(R.id.pay));
		final SumbitPieceOrderActivity submit = next(SumbitPieceOrderActivity.class);
		until("the address and the slot", () -> text(submit, R.id.sumbit_order_slot).length() > 0
				&& text(submit, R.id.sumbit_order_name).length() > 0);
		assertEquals("￥80.00", text(submit, R.id.sumbit_order_money));
		click(submit.findViewById(R.id.sumbit_order_btn));

		final PayOrderActivity pay = next(PayOrderActivity.class);
		JSONObject order = lastOrder(user);
		assertEquals("4", order.getString("OrderCategoryID"));
		assertEquals(1, order.getInt("Status"));
		assertEquals(80.0, order.getDouble("RealPrice"), 0.001);
		// No slot was picked, so the order keeps the default slot that the submit screen loaded.
		assertEquals("09:00-11:00", order.getString("CollTimeGroup"));
		assertEquals("008x2,009x1", items(order));
		assertEquals("4", pay.getIntent().getStringExtra("TypeID"));
		until("the cashier's amount", () -> text(pay, R.id.pay_money).length() > 0);
		assertEquals("￥80.0", text(pay, R.id.pay_money));
	}

	@Test
	public void bothListsWantAnItemAndThenALogin() throws Exception {
		MainMenuActivity menu = menu();
		click(category(menu, "按件洗"));
		final PieceActivity piece = next(PieceActivity.class);
		final ViewGroup rows = (ViewGroup) piece.findViewById(R.id.piece_product_list);
		until("the groups", () -> rows.getChildCount() == 3);
		click(piece.findViewById(R.id.piece_clear));
		assertEquals("亲，您暂时还未选择任何产品哦", toast());
		// A null next intent shows that the empty selection did not start any screen.
		assertNull(shadowOf(piece).getNextStartedActivity());
		click(rows.getChildAt(1).findViewById(R.id.piece_add_9));
		until("one piece", () -> "1".equals(text(piece, R.id.piece_count)));
		click(piece.findViewById(R.id.piece_clear));
		next(LoginActivity.class);
		assertFalse(piece.isFinishing());

		click(category(menu, "洗鞋"));
		final WashingShoeActvity shoes = next(WashingShoeActvity.class);
		final ListView list = (ListView) shoes.findViewById(R.id.product_listView);
		until("the shoe types", () -> list.getChildCount() == 3);
		click(shoes.findViewById(R.id.pay));
		assertEquals("亲，您暂时还未选择任何产品哦", toast());
		tap(list.getChildAt(2).findViewById(R.id.shoe_add));
		until("one pair", () -> "1".equals(text(shoes, R.id.washing_count)));
		click(shoes.findViewById(R.id.pay));
		next(LoginActivity.class);
		assertFalse(shoes.isFinishing());
	}

	@Test
	public void anOrderWantsAnAddressAndAPickupTime() throws Exception {
		String user = login(newMobile());
		menu();
		// the intent the piece list builds for one shirt
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SumbitPieceOrderActivity.class)
				.putExtra("order_type", "1").putExtra("product", "[{\"ProOrderCategoryCode\":\"001\",\"ItemCount\":1}]")
				.putExtra("order_count", "1").putExtra("order_money", "10.0");
		final SumbitPieceOrderActivity noAddress = Robolectric.buildActivity(SumbitPieceOrderActivity.class, intent)
				.setup().get();
		until("the pickup slot", () -> text(noAddress, R.id.sumbit_order_slot).length() > 0);
		// The new user has no address yet, so the no-address hint is shown and submitting is
		// refused with a toast.
		assertEquals(View.VISIBLE, noAddress.findViewById(R.id.no_address).getVisibility());
		click(noAddress.findViewById(R.id.sumbit_order_btn));
		assertEquals("您还没有没有地址信息哦", toast());

		// opened offline: neither the address nor the calendar arrives
		address(user, "110105");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		ActivityController<SumbitPieceOrderActivity> screen = Robolectric
				.buildActivity(SumbitPieceOrderActivity.class, intent).setup();
		final SumbitPieceOrderActivity offline = screen.get();
		// the screen's loads run one after another; this one comes after them
		final boolean[] loadsDone = new boolean[1];
		// This runnable goes onto the same serial executor, so it runs only after the tasks queued
		// before it have finished. Connectivity is not restored until then.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> loadsDone[0] = true);
		until("the loads to give up", () -> loadsDone[0]);
		network.setActiveNetworkInfo(online);
		// back online, the address is picked from the list
		click(offline.findViewById(R.id.add_address_btn));
		final MyAddressActivity addresses = next(MyAddressActivity.class);
		final ListView list = (ListView) addresses.findViewById(R.id.address_listView);
		until("the address list", () -> list.getChildCount() == 1);
		// Picking the row finishes the address list. The pause and resume that follow let the
		// submit screen take up the chosen address.
		list.performItemClick(list.getChildAt(0), 0, 0);
		until("the address to be accepted", () -> addresses.isFinishing());
		screen.pause().resume();
		assertEquals("张三", text(offline, R.id.sumbit_order_name));
		click(offline.findViewById(R.id.sumbit_order_btn));
		// The calendar never loaded while offline, so no pickup time is set. The submit is
		// refused, and the Store holds no order for the user.
		assertEquals("您未选择取件时间", toast());
		assertTrue(server().store.orders.stream().noneMatch(o -> user.equals(o.optString("UserCode"))));
	}

	private static void tap(View v) {
		// click alone leaves work posted to the main looper pending. Idling runs it, so each tap
		// is handled before the next.
		click(v);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Gives each stored item as ProductCode "x" Count, joined with commas in the Store's order. An
	 * order with no items gives an empty string.
	 */
	private static String items(JSONObject order) throws Exception {
		JSONArray a = order.getJSONArray("Items");
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++)
			out.add(a.getJSONObject(i).getString("ProductCode") + "x" + a.getJSONObject(i).getInt("Count"));
		return String.join(",", out);
	}

	@Test
	public void emptySlotsAreAskedForOnceMore() throws Exception {
		login(newMobile());
		launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SumbitPieceOrderActivity.class)
				.putExtra("order_type", "1").putExtra("product", "[{\"ProOrderCategoryCode\":\"001\",\"ItemCount\":1}]")
				.putExtra("order_count", "1").putExtra("order_money", "10.0");
		String slots = "URL_Order_CollTimeSpanApp";
		StubServer.Route slotRoute = routeOf(slots);
		AtomicInteger asked = new AtomicInteger();
		try {
			// noSlots makes the slot route answer with no slots and count each request in asked.
			noSlots(asked);
			SumbitPieceOrderActivity submit = Robolectric.buildActivity(SumbitPieceOrderActivity.class, intent).setup().get();
			until("the pickup date", () -> text(submit, R.id.sumbit_order_date).length() > 0 && asked.get() > 0);
			idle(1500);
			// Within 1.5 seconds the empty slots are asked for at most twice, so an empty answer
			// does not lead to endless requests. No date dialog is left open.
			assertTrue(asked.get() <= 2);
			assertFalse(dialog().isShowing());
		} finally {
			server().route(StubServer.pathOf(slots), slotRoute);
		}
	}

	@Test
	public void failedProductLoadsStopTheSpinnerAndThePullHeader() throws Exception {
		launch();
		String products = "URL_Product_ProInfo", details = "URL_Product_ProDetailList";
		StubServer.Route productRoute = routeOf(products), detailRoute = routeOf(details);
		// Category 1 opens the piece list and category 4 opens the shoe list.
		Intent pieces = new Intent().putExtra("category_id", "1"), shoes = new Intent().putExtra("category_id", "4");
		PieceActivity piece = Robolectric.buildActivity(PieceActivity.class, pieces).setup().get();
		until("the groups", () -> ((ViewGroup) piece.findViewById(R.id.piece_product_list)).getChildCount() == 3);
		WashingShoeActvity shoe = Robolectric.buildActivity(WashingShoeActvity.class, shoes).setup().get();
		until("the shoe types", () -> ((ListView) shoe.findViewById(R.id.product_listView)).getChildCount() == 3);
		try {
			server().route(StubServer.pathOf(products), r -> "");
			server().route(StubServer.pathOf(details), r -> "");
			// Both screens have loaded once. Pulling them now meets the empty routes, and their
			// pull headers must return to the "下拉刷新" hint.
			pull(piece.findViewById(R.id.refresh_root));
			until("the piece list's refresh to end", () -> "下拉刷新".equals(text(piece, R.id.refresh_hint)));
			pull(shoe.findViewById(R.id.refresh_root));
			until("the shoe list's refresh to end", () -> "下拉刷新".equals(text(shoe, R.id.refresh_hint)));

			// The toasts are reset before each new screen, so toast() can only return the error
			// raised by that screen.
			ShadowToast.reset();
			PieceActivity noPieces = Robolectric.buildActivity(PieceActivity.class, pieces).setup().get();
			until("the piece list's error", () -> "数据加载失败，请重试！".equals(toast()));
			// On each failed first load the progress bar is set to GONE.
			assertEquals(View.GONE, noPieces.findViewById(R.id.progressBar).getVisibility());
			ShadowToast.reset();
			WashingShoeActvity noShoes = Robolectric.buildActivity(WashingShoeActvity.class, shoes).setup().get();
			until("the shoe list's error", () -> "网络连接失败，请稍后再试".equals(toast()));
			assertEquals(View.GONE, noShoes.findViewById(R.id.progressBar).getVisibility());
			ShadowToast.reset();
			WashingShoeDeatisActivity noDetails = Robolectric.buildActivity(WashingShoeDeatisActivity.class,
					new Intent().putExtra("Price", "45").putExtra("ProOrderCategoryCode", "009")).setup().get();
			until("the details' error", () -> "网络连接失败，请稍后再试".equals(toast()));
			assertEquals(View.GONE, noDetails.findViewById(R.id.progressBar).getVisibility());
		} finally {
			server().route(StubServer.pathOf(products), productRoute);
			server().route(StubServer.pathOf(details), detailRoute);
		}
	}

	@Test
	public void theSlotColumnFollowsAnAnswerThatFailsAndSlotsThatComeLate() throws Exception {
		String user = login(newMobile());
		address(user, "110105");
		menu();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SumbitPieceOrderActivity.class)
				.putExtra("order_type", "1").putExtra("product", "[{\"ProOrderCategoryCode\":\"001\",\"ItemCount\":1}]")
				.putExtra("order_count", "1").putExtra("order_money", "10.0");
		final SumbitPieceOrderActivity submit = Robolectric.buildActivity(SumbitPieceOrderActivity.class, intent)
				.setup().get();
		until("the pickup slot", () -> text(submit, R.id.sumbit_order_slot).length() > 0);
		click(submit.findViewById(R.id.sumbit_select_get_order_time));
		Dialog d = dialog();
		final DatePicker picker = (DatePicker) d.findViewById(R.id.date_picker);
		// offline, the next day's slots don't come: the column offers none
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try {
			scroll(d.findViewById(R.id.province), 1);
			// The next day's slots cannot arrive offline. The picker then reports "无效时间" as the
			// selected time.
			until("no slot", () -> "无效时间".equals(picker.getSelectTime()));
		} finally {
			shadowOf(connectivity).setActiveNetworkInfo(online);
		}
		scroll(d.findViewById(R.id.city), 1);
		// the server refuses the day after
		StubServer.Route slots = routeOf("URL_Order_CollTimeSpanApp");
		// StubServer.fail makes the slot route refuse. The refusal closes the dialog and leaves
		// the selected slot ID at "0".
		server().route(StubServer.pathOf("URL_Order_CollTimeSpanApp"), r -> StubServer.fail("暂无时段"));
		try {
			scroll(d.findViewById(R.id.province), 1);
			until("the refusal", () -> !dialog().isShowing());
		} finally {
			server().route(StubServer.pathOf("URL_Order_CollTimeSpanApp"), slots);
		}
		assertEquals("0", picker.getSelectTimeId());

		// opened with no slots for its first day: the slots of the next one can be picked
		List<Map<String, Object>> days = new ArrayList<Map<String, Object>>();
		for (String day : new String[] { "2030-01-01", "2030-01-02" }) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("CollDate", day);
			days.add(m);
		}
		final SelecetDate[] chosen = new SelecetDate[1];
		// The dialog is opened with two days and an empty slot list. The callback stores the
		// SelecetDate that is confirmed.
		submit.showselectDateDialog(days, new ArrayList<Map<String, Object>>(), false, true, 0, 0, date -> chosen[0] = date);
		final Dialog empty = dialog();
		final DatePicker late = (DatePicker) empty.findViewById(R.id.date_picker);
		// Moving to the second day loads that day's slots. Index 2 is again the third slot,
		// 14:00-16:00 with ID "3".
		scroll(empty.findViewById(R.id.province), 1);
		until("that day's slots", () -> late.getTimeLists().size() > 0);
		scroll(empty.findViewById(R.id.city), 2);
		click(empty.findViewById(R.id.sure_selected));
		assertEquals("14:00-16:00", chosen[0].getTime());
		assertEquals("3", chosen[0].getTimeId());
	}

	@Test
	public void theSharedDateDialogBelongsToTheActivityThatAsks() throws Exception {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		// getIntance gives a new dialog once the activity that owned the old one is destroyed. For
		// repeated calls from the same activity it gives the same instance.
		SelectDateDialog old = SelectDateDialog.getIntance(first.get());
		first.pause().stop().destroy();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		SelectDateDialog dialog = SelectDateDialog.getIntance(second);
		assertNotSame(old, dialog);
		assertSame(dialog, SelectDateDialog.getIntance(second));
	}

	@Test
	public void aShoeRowKeepsItsOwnImageWhenAnEarlierOneComesLate() throws Exception {
		String own = "own" + newMobile(), late = "late" + newMobile();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String image : new String[] { own, late }) {
			Map<String, Object> row = new HashMap<String, Object>();
			// The shoe adapter reads ImgUrl. Row 0 loads own and row 1 loads late, using the
			// product_image view.
			row.put("ImgUrl", server().base() + "img/" + image);
			rows.add(row);
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		keepsItsOwnImage(new com.zenromex.adapter.ShoeAdapter(a, rows, new ArrayList<com.zenromex.unit.PieceProduct>(),
				new android.os.Handler()), 0, own, 1, late, R.id.product_image);
	}
}
