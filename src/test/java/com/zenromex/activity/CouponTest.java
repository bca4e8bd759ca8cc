/*
 * Checks coupon redemption on MyCouponsActivity against the StubServer: codes typed into the
 * input, the list the server returns and the empty view. The tests share redeem and list, and read
 * server-side results from server().store.userCoupons for the logged-in user. Blank input is
 * refused by the screen itself, while unknown and repeated codes are refused by the server, so
 * those toasts are awaited.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import android.net.NetworkInfo;

public class CouponTest extends AppTest {

	/**
	 * Types the code exactly as given, spaces and case included, and presses exchange.
	 */
	static void redeem(MyCouponsActivity screen, String code) {
		((EditText) screen.findViewById(R.id.my_coupon_input)).setText(code);
		click(screen.findViewById(R.id.my_coupon_exchange));
	}

	static String list(MyCouponsActivity screen) {
		return texts(screen.findViewById(R.id.my_coupon_list));
	}

	@Test
	public void aRedeemedCodeAppearsInMyCoupons() throws Exception {
		String uc = login(newMobile());
		MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.about_tab));
		until("the mine tab", () -> menu.findViewById(R.id.mine_coupon) != null);
		click(menu.findViewById(R.id.mine_coupon));
		MyCouponsActivity screen = next(MyCouponsActivity.class);
		until("the empty list", () -> screen.findViewById(R.id.my_coupon_no_data).getVisibility() == View.VISIBLE);

		// The code goes in with spaces and in lower case but is stored as HX2015, so it is trimmed
		// and upper-cased on the way; the input box is cleared after success.
		redeem(screen, " hx2015 ");
		until("the redeemed coupon in the list", () -> list(screen).contains("新用户专享券"));
		assertEquals("兑换成功", toast());
		assertEquals("", ((EditText) screen.findViewById(R.id.my_coupon_input)).getText().toString());
		assertTrue(list(screen).contains("有效期  2015-01-01-2030-12-31"));
		assertTrue(list(screen).contains("可使用"));
		assertEquals(View.GONE, screen.findViewById(R.id.my_coupon_no_data).getVisibility());
		List<JSONObject> mine = server().store.userCoupons.get(uc);
		assertEquals(1, mine.size());
		assertEquals("HX2015", mine.get(0).getString("CouponCode"));
	}

	@Test
	public void anEmptyUnknownOrRepeatedCodeIsRefused() throws Exception {
		String uc = login(newMobile());
		launch();
		MyCouponsActivity screen = Robolectric.buildActivity(MyCouponsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyCouponsActivity.class).putExtra("select_coupons", "NO"))
				.setup().get();
		until("the empty list", () -> screen.findViewById(R.id.my_coupon_no_data).getVisibility() == View.VISIBLE);

		// Blank input is refused without a request, so its toast is checked at once. The unknown
		// code's refusal comes from the server, and the input keeps the rejected text.
		redeem(screen, "   ");
		assertEquals("优惠券码不可为空", toast());

		redeem(screen, "NOSUCHCODE");
		until("the server's refusal", () -> "优惠券码不存在".equals(toast()));
		assertEquals("NOSUCHCODE", ((EditText) screen.findViewById(R.id.my_coupon_input)).getText().toString());

		redeem(screen, "HX5");
		until("the coupon", () -> list(screen).contains("满30元减5元"));
		// Redeeming HX5 a second time is refused and adds nothing: the list adapter and the
		// server's records both keep one coupon.
		redeem(screen, "HX5");
		until("the second refusal", () -> "您已兑换过该优惠券".equals(toast()));
		ListView list = (ListView) screen.findViewById(R.id.my_coupon_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, server().store.userCoupons.get(uc).size());
	}

	@Test
	public void offlineTheCouponsShowTheEmptyViewAndTheHeaderGoesAway() throws Exception {
		login(newMobile());
		launch();
		// network(null) hands back the previous NetworkInfo, which the finally block restores
		// whatever happens in the test.
		NetworkInfo had = network(null);
		try {
			MyCouponsActivity screen = Robolectric.buildActivity(MyCouponsActivity.class).setup().get();
			until("the empty view", () -> screen.findViewById(R.id.my_coupon_no_data).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, screen.findViewById(R.id.item_progressBar).getVisibility());
			assertEquals("网络连接失败，请稍后再试", toast());
			final View refresh = screen.findViewById(R.id.refresh_root);
			// A pull shows the refresh header at once; with no network the refresh fails, and the
			// header must be put away again.
			pull(refresh);
			assertTrue(pulled(refresh));
			until("the header put away", () -> !pulled(refresh));
		} finally {
			network(had);
		}
	}
}
