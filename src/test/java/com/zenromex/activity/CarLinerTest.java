/*
 * Drives the car-liner washing screens under Robolectric against the StubServer: the product list,
 * the submit screen with its pick-up slot and storage months, and the cashier. Tests read and set
 * the static CarLinerActivity.selectedProducts. submitScreen assigns that field directly, then
 * builds SumbitCarLinerActivity with the extras the cart passes. Placed orders are read back
 * through lastOrder for the logged-in user, and a null result shows that a refused submit stored
 * nothing.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zenromex.server.StubServer;
import com.zenromex.unit.PieceProduct;
import com.zenromex.unit.UserData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Ordering car-liner washing, with or without storage. */
public class CarLinerTest extends AppTest {

	@Test
	public void twoLinersStoredThreeMonthsGiveAnUnpaidOrderOfProductsPlusStorage() throws Exception {
		// login returns the user code that lastOrder later uses, and address gives that user an
		// address coded 110105, for which the order below is accepted.
		String uc = login(newMobile());
		address(uc, "110105");
		MainMenuActivity menu = menu();
		click(category(menu, "洗车垫"));

		CarLinerActivity liners = next(CarLinerActivity.class);
		// selectedProducts is static, so its size of three is read straight from the class before
		// any price on the screen is checked.
		until("the car-liner products", () -> CarLinerActivity.selectedProducts.size() == 3);
		assertEquals("￥40", text(liners, R.id.activity_price_1));
		// One seasonal liner at ￥40 plus one flix liner gives two pieces at ￥70.00, so the flix
		// liner costs ￥30 here; washing_clear then moves on to the submit screen.
		click(liners.findViewById(R.id.seasons_add));
		click(liners.findViewById(R.id.flix_add));
		assertEquals("2", text(liners, R.id.washing_count));
		assertEquals("￥70.00", text(liners, R.id.washing_price_toatal));
		click(liners.findViewById(R.id.washing_clear));

		final SumbitCarLinerActivity submit = next(SumbitCarLinerActivity.class);
		// Slot, storage fee and address are each checked, so the asserts below do not run before
		// any one of the three is on screen.
		until("address, pick-up slot and storage fee", () -> text(submit, R.id.sumbit_order_slot).length() > 0
				&& text(submit, R.id.save_price_hint).startsWith("储存费")
				&& submit.findViewById(R.id.has_address).getVisibility() == View.VISIBLE);
		assertTrue(texts(submit.findViewById(R.id.wash_product)).contains("四季脚垫\n×\n1\n￥40.00"));
		assertEquals("储存费￥10/月", text(submit, R.id.save_price_hint));
		click(submit.findViewById(R.id.save));
		// Scrolling the month wheel by two and confirming picks 3 months; at ￥10 a month that is
		// ￥30, and 70 + 30 gives the ￥100.00 total.
		click(submit.findViewById(R.id.sumbit_select_save_month));
		Dialog months = dialog();
		scroll(months.findViewById(R.id.province), 2);
		click(months.findViewById(R.id.sure_selected));
		assertEquals("存储3月", text(submit, R.id.save_time));
		assertEquals("￥30.00", text(submit, R.id.save_money));
		// The return date depends on today's date, so only its yyyy-MM-dd shape is checked.
		assertTrue(text(submit, R.id.save_back_date).matches("预计\\d{4}-\\d\\d-\\d\\d送回"));
		assertEquals("￥100.00", text(submit, R.id.toatal_money));
		click(submit.findViewById(R.id.sumbit_order_btn));

		PayOrderActivity pay = next(PayOrderActivity.class);
		// The stored order must mirror the submit screen: status 1, category 3, three storage
		// months, ￥100, two item lines, and the pick-up date and slot the screen showed.
		JSONObject order = lastOrder(uc);
		assertEquals(1, order.getInt("Status"));
		assertEquals("3", order.getString("OrderCategoryID"));
		assertEquals(3, order.getInt("StorageMonth"));
		assertEquals(100.0, order.getDouble("RealPrice"), 0.001);
		assertEquals(2, order.getJSONArray("Items").length());
		assertEquals(text(submit, R.id.sumbit_order_date), order.getString("CollDate"));
		assertEquals(text(submit, R.id.sumbit_order_slot), order.getString("CollTimeGroup"));
		// The cashier formats the amount with one decimal, ￥100.0, unlike the submit screen's
		// ￥100.00.
		until("the cashier's amount", () -> "￥100.0".equals(text(pay, R.id.pay_money)));
		assertEquals(order.getString("OrderID"), pay.getIntent().getStringExtra("OrderID"));
	}

	@Test
	public void theCartRefusesNothingChosenAndMoreFittingThanLiners() throws Exception {
		login(newMobile());
		menu();
		// Built directly with category_id 3 instead of through the home tile.
		CarLinerActivity liners = Robolectric.buildActivity(CarLinerActivity.class,
				new Intent().putExtra("category_id", "3")).setup().get();
		until("the car-liner products", () -> CarLinerActivity.selectedProducts.size() == 3);
		click(liners.findViewById(R.id.washing_clear));
		assertEquals("亲，您暂时还未选择任何产品哦", toast());
		// The fitting service is capped by the liner count: with zero liners the add is refused
		// and select_count_3 stays 0, and after one liner a single fitting is accepted.
		click(liners.findViewById(R.id.dismounting_add));
		assertEquals("所选的拆装服务不可以多于您洗涤的车垫", toast());
		assertEquals("0", text(liners, R.id.select_count_3));
		click(liners.findViewById(R.id.seasons_add));
		click(liners.findViewById(R.id.dismounting_add));
		assertEquals("1", text(liners, R.id.select_count_3));
		// fewer liners take the fitting service down with them
		click(liners.findViewById(R.id.seasons_min));
		// Removing the only liner drops the fitting count back to 0 along with the washing count.
		assertEquals("0", text(liners, R.id.select_count_3));
		assertEquals("0", text(liners, R.id.washing_count));

		// not logged in: the login screen, and the cart stays
		UserData.clearLogin(liners);
		// With the login cleared, the same checkout click starts LoginActivity instead of the
		// submit screen, and the cart screen is not finished.
		click(liners.findViewById(R.id.seasons_add));
		click(liners.findViewById(R.id.flix_add));
		click(liners.findViewById(R.id.washing_clear));
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		assertFalse(liners.isFinishing());
	}

	@Test
	public void submitNeedsAnAddressAndAStorageChoiceAndShowsTheServersRefusal() throws Exception {
		String uc = login(newMobile());
		menu();
		SumbitCarLinerActivity submit = submitScreen();
		// A new user has no address, so no_address shows and submitting with no storage chosen is
		// refused with a toast straight away.
		assertEquals(View.VISIBLE, submit.findViewById(R.id.no_address).getVisibility());
		click(submit.findViewById(R.id.no_save));
		click(submit.findViewById(R.id.sumbit_order_btn));
		assertEquals("您还没有没有地址信息哦", toast());

		// an address in a city that is not served
		address(uc, "440106");
		final SumbitCarLinerActivity other = submitScreen();
		until("the address", () -> other.findViewById(R.id.has_address).getVisibility() == View.VISIBLE);
		// The checks come in order: first whether to store at all, then the months once storage is
		// chosen. Choosing no storage leaves the cart's ￥80.00 and lets the request reach the
		// server.
		click(other.findViewById(R.id.sumbit_order_btn));
		assertEquals("请选择是否储存", toast());
		click(other.findViewById(R.id.save));
		click(other.findViewById(R.id.sumbit_order_btn));
		assertEquals("请选择储存时间", toast());
		click(other.findViewById(R.id.no_save));
		assertEquals("￥80.00", text(other, R.id.toatal_money));
		click(other.findViewById(R.id.sumbit_order_btn));
		// Only the server refuses this address, so its toast arrives later and no order is stored.
		until("the server's answer", () -> "该地址暂不支持此项服务".equals(toast()));
		assertNull(lastOrder(uc));
	}

	/** The submit screen as the cart opens it, for two seasonal liners. */
	private static SumbitCarLinerActivity submitScreen() {
		// Two seasonal liners at ￥40 make the 80.0 in order_money and the 2 in order_count; the
		// second product has count 0, so it adds nothing to either.
		List<PieceProduct> cart = new ArrayList<PieceProduct>();
		cart.add(new PieceProduct("005", 2, 40.0, "四季脚垫"));
		cart.add(new PieceProduct("006", 0, 30.0, "其他脚垫"));
		// selectedProducts is a static field, so this assignment is what the submit screen built
		// next sees, and it stays set until the next assignment.
		CarLinerActivity.selectedProducts = cart;
		Intent intent = new Intent().putExtra("order_type", "3").putExtra("order_count", "2")
				.putExtra("order_money", "80.0");
		final SumbitCarLinerActivity s = Robolectric.buildActivity(SumbitCarLinerActivity.class, intent)
				.setup().get();
		// Returns only once the slot and storage fee are shown; each caller waits for the address
		// itself, since a user may have none.
		until("the pick-up slot and storage fee", () -> text(s, R.id.sumbit_order_slot).length() > 0
				&& text(s, R.id.save_price_hint).startsWith("储存费"));
		return s;
	}

	@Test
	public void storageAgainWantsMonthsAndEmptySlotsOrNoCalendarEndTheLoading() throws Exception {
		String uc = login(newMobile());
		address(uc, "110105");
		menu();
		final SumbitCarLinerActivity submit = submitScreen();
		until("the address", () -> submit.findViewById(R.id.has_address).getVisibility() == View.VISIBLE);
		// Switching from no storage back to storage still needs a month count before submitting.
		click(submit.findViewById(R.id.no_save));
		click(submit.findViewById(R.id.save));
		click(submit.findViewById(R.id.sumbit_order_btn));
		assertEquals("请选择储存时间", toast());

		String slots = "URL_Order_CollTimeSpanApp", days = "URL_Order_CollDateAPP";
		// The current handlers for both paths are kept so the finally block can put them back even
		// when an assertion fails.
		StubServer.Route slotRoute = routeOf(slots), dayRoute = routeOf(days);
		AtomicInteger asked = new AtomicInteger();
		try {
			// no slots on the first day: asked once more, then no more
			noSlots(asked);
			SumbitCarLinerActivity noSlots = Robolectric.buildActivity(SumbitCarLinerActivity.class, submit.getIntent())
					.setup().get();
			until("the pick-up date", () -> text(noSlots, R.id.sumbit_order_date).length() > 0 && asked.get() > 0);
			// After 1500 ms of idling, at most two slot requests may have been made, the first and
			// one more; the progress dialog must be gone by then.
			idle(1500);
			assertTrue(asked.get() <= 2);
			assertFalse(dialog().isShowing());

			// no pick-up dates: submitting tells the load error and closes the progress dialog
			server().route(StubServer.pathOf(days), r -> "");
			// With the dates path answering an empty body, submitting shows the load error toast
			// and the progress dialog is closed rather than left open.
			SumbitCarLinerActivity noDates = Robolectric.buildActivity(SumbitCarLinerActivity.class, submit.getIntent())
					.setup().get();
			until("the address", () -> noDates.findViewById(R.id.has_address).getVisibility() == View.VISIBLE);
			click(noDates.findViewById(R.id.no_save));
			click(noDates.findViewById(R.id.sumbit_order_btn));
			assertEquals("网络连接失败，请稍后再试", toast());
			assertFalse(dialog().isShowing());
		} finally {
			server().route(StubServer.pathOf(slots), slotRoute);
			server().route(StubServer.pathOf(days), dayRoute);
		}
		// None of the submits above may have stored an order for this user.
		assertNull(lastOrder(uc));
	}
}
