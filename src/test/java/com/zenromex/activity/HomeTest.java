/*
 * Tests the home tab of MainMenuActivity and the city picker locationActivty. This covers the
 * services and banners shown for the stored city, the offer to switch to the located city, picking
 * an open city and subscribing to one not yet open. Server answers are changed per test with saved
 * routes that finally blocks put back. backTo replays the pause and resume that bring home back to
 * the front, and message and colour read back what dialogs and banner images show.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenromex.fragment.MyOrderFragment;
import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;
import com.zenromex.view.ViewFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HomeTest extends AppTest {

	@Test
	public void homeShowsTheStoredCitysBannersAndServicesAndAnotherCityCanBeChosen() throws Exception {
		String userCode = login(newMobile());
		// The city is stored as 上海市 with code 310100 before the menu opens, so home loads that
		// city's three services and not the located one's.
		UserData.updateCity(RuntimeEnvironment.getApplication(), "上海市", "310100", "YES");
		MainMenuActivity menu = menu();
		View home = menu.home.getView();
		// products returns -1 while the list is hidden, so the count only matches once the load
		// has shown it.
		until("上海市's services", () -> products(home) == 3);
		assertEquals("上海市", text(home, R.id.back_text));
		String shown = texts(home.findViewById(R.id.home_products));
		assertTrue(shown, shown.contains("按件洗") && shown.contains("包月洗") && shown.contains("洗车垫"));
		assertFalse(shown.contains("洗鞋"));

		// banners (3, flipping on their own): the shown one carries its own image, fetched from the server
		ViewFlow flow = (ViewFlow) home.findViewById(R.id.home_viewflow);
		assertTrue(home.findViewById(R.id.home_act_layout).isShown());
		String[] banners = { "banner_guide.png", "banner_gift.png", "banner_rule.png" };
		// The page shown must carry the colour derived from its own file name; % 3 maps the flow's
		// position onto the three names.
		until("the banner's image", () -> colour(flow.getSelectedView()) == image(banners[flow.getSelectedItemPosition() % 3]));

		// the device is in 北京市: the app offers to switch; the user keeps 上海市
		until("the switch offer", () -> "系统定位您在北京市是否切换到北京市".equals(message()));
		// The device is located in 北京市, so a dialog offers to switch; left_btn declines, and the
		// stored city stays 上海市.
		click(dialog().findViewById(R.id.left_btn));
		assertEquals("上海市", UserData.getUserCity(menu));

		// the city label opens the picker; 北京市 is chosen there
		click(home.findViewById(R.id.back_text));
		locationActivty picker = next(locationActivty.class);
		GridView grid = (GridView) picker.findViewById(R.id.opening_city);
		until("the open cities", () -> grid.getAdapter() != null);
		// The located city's status text must say it is served, and the grid lists two open cities
		// with 北京市 first.
		until("the located city", () -> "此城市服务已开通".equals(text(picker, R.id.location_city_sate)));
		assertEquals("北京市", text(picker, R.id.loacation_city));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("北京市", texts(grid.getAdapter().getView(0, null, grid)).trim());
		// Picking it finishes the picker and saves the name, code 110100 and server address
		// locally, and the user's CityCode on the server.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		until("the picker to close", picker::isFinishing);
		assertEquals("北京市", UserData.getUserCity(menu));
		assertEquals("110100", UserData.getCityCode(menu));
		assertEquals("110100", server.store.users.get(userCode).getString("CityCode"));
		assertEquals(server.base(), UserData.getIp(menu));

		// back on home: 北京市's services, each opening its own screen
		backTo(menu);
		// After backTo, home reloads for the new city with four services, and the fourth opens the
		// shoe screen with category_id 4.
		until("北京市's services", () -> products(home) == 4);
		assertEquals("北京市", text(home, R.id.back_text));
		ViewGroup shoes = (ViewGroup) ((ViewGroup) home.findViewById(R.id.home_products)).getChildAt(3);
		assertTrue(texts(shoes).contains("洗鞋"));
		click(shoes.findViewById(R.id.home_car_layout));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WashingShoeActvity.class.getName(), started.getComponent().getClassName());
		assertEquals("4", started.getStringExtra("category_id"));
	}

	@Test
	public void aCityNotYetOpenIsSubscribedOnTheServer() throws Exception {
		launch();
		String userCode = login(newMobile());
		locationActivty picker = Robolectric.buildActivity(locationActivty.class).setup().get();
		// The first not-yet-open city shows as 广州市; the popup lists two, and index 1 is 深圳市.
		until("the cities not yet open", () -> "广州市".equals(text(picker, R.id.select_careful_city)));
		click(picker.findViewById(R.id.select_careful_city));
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView().findViewById(R.id.chongzhi_lv);
		assertEquals(2, list.getAdapter().getCount());
		click(list.getAdapter().getView(1, null, list));
		until("the pick", () -> !pop.isShowing());
		assertEquals("深圳市", text(picker, R.id.select_careful_city));

		EditText mobile = (EditText) picker.findViewById(R.id.input_mobile);
		// A ten-digit number is refused on the screen. A fresh number sends the subscription,
		// stored on the server with the user, 440300 and that number.
		mobile.setText("1380013800");
		click(picker.findViewById(R.id.sumbit_careful_city));
		assertEquals("请输入正确的手机号码", toast());
		String number = newMobile();
		mobile.setText(number);
		click(picker.findViewById(R.id.sumbit_careful_city));
		until("the confirmation", () -> "订阅成功，我们正在加急开通中，服务开通后，我们会在第一时间发短信通知您！".equals(message()));
		JSONObject sub = server.store.subscriptions.get(server.store.subscriptions.size() - 1);
		assertEquals(userCode, sub.getString("UserCode"));
		assertEquals("440300", sub.getString("CityCode"));
		assertEquals(number, sub.getString("Mobile"));
		// Confirming the success dialog finishes the picker.
		click(dialog().findViewById(R.id.right_btn));
		assertTrue(picker.isFinishing());
	}

	/**
	 * Each child of the list is one service tile; the tests compare this count, and the fourth
	 * child is the shoe tile.
	 */
	private static int products(View home) {
		return home.findViewById(R.id.home_products).isShown()
				? ((ViewGroup) home.findViewById(R.id.home_products)).getChildCount() : -1;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The message of the MyDialog showing, or null. */
	private static String message() {
		// null covers no dialog, a dialog not showing, or one without a messgae view, so checks
		// can compare it before any dialog opens.
		TextView m = dialog() == null || !dialog().isShowing() ? null : (TextView) dialog().findViewById(R.id.messgae);
		return m == null ? null : m.getText().toString();
	}

	/** The colour of the banner page's image, or 0 before it has one. */
	private static int colour(View page) {
		ImageView iv = (ImageView) page.findViewById(R.id.imgView);
		if (!(iv.getDrawable() instanceof BitmapDrawable))
			return 0;
		// Pixel (1,1) is masked with 0xFFFFFF to drop the alpha byte, matching image; a drawable
		// that is not yet a bitmap gives 0.
		return ((BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF;
	}

	/** The colour the server paints the named image in (CommonApi.png). */
	private static int image(String name) {
		// The low 24 bits of the name's hash, so the three banner names are told apart as long as
		// those bits differ.
		return name.hashCode() & 0xFFFFFF;
	}

	/** The screen on top closed: the system pauses and resumes the one below again. */
	private static void backTo(Activity a) {
		// performPause and performResume are hidden Activity methods reached by reflection.
		// performResume is called with a (boolean, String) parameter list, and the call fails if
		// the method takes other types.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
	}

	@Test
	public void subscribingWithoutTheCityDataSaysSoAndDoesNotWait() throws Exception {
		launch();
		login(newMobile());
		String path = StubServer.pathOf("URL_City_CityInfo");
		// down makes the city-info path fail and returns the old route for the finally block.
		StubServer.Route info = down(path);
		try {
			locationActivty picker = Robolectric.buildActivity(locationActivty.class).setup().get();
			String failed = picker.getString(R.string.load_err);
			// The loading dialog closing marks the failed city data. ShadowToast.reset clears
			// earlier toasts, so toast() can only read the one from this submit.
			until("the failed city data", () -> !dialog().isShowing());
			ShadowToast.reset();
			((EditText) picker.findViewById(R.id.input_mobile)).setText(newMobile());
			click(picker.findViewById(R.id.sumbit_careful_city));
			// Submitting without city data shows load_err at once and opens no progress dialog.
			assertFalse(dialog().isShowing());
			assertEquals(failed, toast());
		} finally {
			server().route(path, info);
		}
	}

	@Test
	public void aFailedHomeLoadEndsThePullDownAndTheSpinner() throws Exception {
		login(newMobile());
		UserData.updateCity(RuntimeEnvironment.getApplication(), "上海市", "310100", "YES");
		MainMenuActivity menu = menu();
		View home = menu.home.getView();
		until("上海市's services", () -> products(home) == 3);
		until("the switch offer", () -> message() != null);
		click(dialog().findViewById(R.id.left_btn));
		String act = StubServer.pathOf("URL_ACT_HomeAct"), pro = StubServer.pathOf("URL_Product_ProClassList");
		StubServer.Route acts = routeOf("URL_ACT_HomeAct"), pros = routeOf("URL_Product_ProClassList");
		CountDownLatch gate = new CountDownLatch(1);
		// Both home routes answer with an empty body, so every refresh in this block fails.
		server().route(act, r -> "");
		server().route(pro, r -> "");
		try {
			View pull = home.findViewById(R.id.refresh_root);
			pull(pull);
			assertTrue(pulled(pull));
			until("the pull-down to close", () -> !pulled(pull));
			// a city chosen on another screen: the spinner gives way again
			UserData.updateCity(menu, "北京市", "110100", "YES");
			// Choosing 北京市 and resuming shows the spinner. After the failed load it hides and the
			// three 上海市 services remain, since the product route still answers empty.
			backTo(menu);
			assertTrue(home.findViewById(R.id.progress).isShown());
			until("the spinner to go", () -> !home.findViewById(R.id.progress).isShown() && products(home) == 3);

			// a failed refresh that comes after the user moved to the orders tab
			server().route(act, r -> {
				gate.await(10, TimeUnit.SECONDS);
				return "";
			});
			// The act route now holds its answer on the latch for up to 10 seconds, so the failure
			// lands after the switch to the orders tab. settle lets the late callback run, and the
			// test fails only if something throws.
			pull(pull);
			click(menu.findViewById(R.id.order_tab));
			until("the orders tab", () -> shown(menu) instanceof MyOrderFragment);
			gate.countDown();
			settle();
		} finally {
			// Counting down again releases a handler still waiting when an assertion fails before
			// the first countDown.
			gate.countDown();
			server().route(act, acts);
			server().route(pro, pros);
		}
	}

	@Test
	public void aFailedLocationWithGpsOffOffersTheLocationSettings() throws Exception {
		login(newMobile());
		String city = System.getProperty("amap.city");
		// With amap.city cleared and the GPS provider off, locating fails and the offer dialog
		// appears.
		System.clearProperty("amap.city");
		try {
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
					.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			MainMenuActivity menu = menu();
			until("the GPS offer", () -> "定位失败!检测GPS未打开，是否打开定位权限".equals(message()));
			// Accepting starts an implicit intent for the location settings, so it carries the
			// settings action and no component.
			click(dialog().findViewById(R.id.right_btn));
			Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
			assertEquals(null, settings.getComponent());
			// the location timeout comes after the user moved on to the orders tab
			click(menu.findViewById(R.id.order_tab));
			until("the orders tab", () -> shown(menu) instanceof MyOrderFragment);
			// Advancing the main looper by 13 seconds lets the location timeout fire while the
			// orders tab is shown.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(13));
		} finally {
			System.setProperty("amap.city", city);
		}
	}
}
