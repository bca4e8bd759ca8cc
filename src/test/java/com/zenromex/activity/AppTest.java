package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: one replacement server (stubs/server) for the run, the app pointed at
 * it through the "zenromex.server" setting, and helpers that wait for the app's background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static StubServer server;
	static int users;

	protected static StubServer server() {
		if (server == null) {
			try {
				server = new StubServer(0).start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("zenromex.server", server.base());
			// the addresses the code names for its pages and package
			System.setProperty("zenromex.apk", server.base() + "download/app.apk");
			for (String page : new String[] { "rule", "performance", "bigger", "recharge" })
				System.setProperty("zenromex.page." + page, server.base() + "page/" + page);
			// the device's location, as the location stand-in reads it
			System.setProperty("amap.city", "北京市");
			System.setProperty("amap.adcode", "110105");
		}
		return server;
	}

	public AppTest() {
		server();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	protected static void until(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** The next activity the app starts, created from its intent; waits for it. */
	protected static <T extends Activity> T next(Class<T> type) {
		return open(type).get();
	}

	/** The next activity the app starts, as a controller that can later be paused and resumed. */
	protected static <T extends Activity> ActivityController<T> open(Class<T> type) {
		final Intent[] started = new Intent[1];
		until("an activity to start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup();
	}

	/** Starts the launcher and follows it to its next screen (LoadingActivity or MainMenuActivity). */
	protected static Activity launch() {
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		final Intent[] started = new Intent[1];
		until("the launcher to move on", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return Robolectric.buildActivity(startedClass(started[0]), started[0]).setup().get();
	}

	/** Starts the app and goes on to the main menu, through the intro on a first run. */
	protected static MainMenuActivity menu() {
		Activity screen = launch();
		if (screen instanceof LoadingActivity) {
			final ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			until("the intro's last page", () -> visibleStart(pager) != null);
			click(visibleStart(pager));
			return next(MainMenuActivity.class);
		}
		return (MainMenuActivity) screen;
	}

	/** The start button of the intro page that shows it: only the last page does. */
	static View visibleStart(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.loading_start);
			if (start.getVisibility() == View.VISIBLE)
				return start;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> startedClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs a new user in the way the login screen leaves it: the server knows them, UserData holds them. */
	protected static String login(String mobile) throws Exception {
		JSONObject user = server().store.userByMobile(mobile);
		if (user == null) {
			user = new JSONObject().put("UserCode", server.store.newId("U")).put("Mobile", mobile)
					.put("CityCode", UserData.getCityCode(RuntimeEnvironment.getApplication())).put("Balance", 0.0);
			server.store.users.put(user.getString("UserCode"), user);
		}
		UserData.UpdateUserCode(RuntimeEnvironment.getApplication(), user.getString("UserCode"), mobile);
		return user.getString("UserCode");
	}

	/** A default address of the user on the server, in the shape AddressApi keeps; returns its id. */
	protected static String address(String uc, String areaCode) throws Exception {
		String id = server().store.newId("");
		synchronized (server.store) {
			List<JSONObject> list = server.store.addresses.get(uc);
			if (list == null)
				server.store.addresses.put(uc, list = new ArrayList<JSONObject>());
			list.add(new JSONObject().put("AddressId", id).put("ReceiveName", "张三").put("Mobile", "13900000000")
					.put("AreaCode", areaCode).put("LocateAddress", "望京SOHO").put("Address", "望京街10号")
					.put("Longitude", "116.47").put("Latitude", "39.99").put("IsDefault", "1").put("PCAAddress", "北京市朝阳区"));
		}
		return id;
	}

	/** A mobile number no other test uses. */
	protected static String newMobile() {
		return String.format("139%08d", ++users + (int) (System.nanoTime() % 1000) * 1000);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The tab the main menu shows. */
	protected static Fragment shown(MainMenuActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	/** The home card of that category, once the home tab shows it. */
	protected static View category(final Activity menu, final String name) {
		final View[] card = new View[1];
		until("the home card " + name, () -> (card[0] = find(menu.getWindow().getDecorView(), name)) != null);
		return card[0];
	}

	private static View find(View v, String name) {
		if (v.getId() == R.id.home_car_layout && name.equals(((TextView) v.findViewById(R.id.title_name)).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The user's newest order on the server, or null. */
	protected static JSONObject lastOrder(String uc) {
		JSONObject last = null;
		for (JSONObject o : server().store.orders)
			if (uc.equals(o.optString("UserCode")))
				last = o;
		return last;
	}

	/** Drags a wheel picker up by that many rows and lets go, as a finger would. */
	protected static void scroll(View picker, int rows) {
		assertNotNull(picker);
		float row = 40 * picker.getResources().getDisplayMetrics().density;
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300 - rows * row, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300 - rows * row, 0));
	}

	protected static void click(View v) {
		assertNotNull(v);
		v.performClick();
	}

	/** Every visible text under the view, one per line. */
	protected static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The server's routes by path, which a test may replace for a while and put back. */
	static Map<String, StubServer.Route> routes() {
		return ReflectionHelpers.getField(server(), "routes");
	}

	/** The route that answers that interface key now, to put back after a test replaced it. */
	protected static StubServer.Route routeOf(String key) {
		return routes().get(StubServer.pathOf(key));
	}

	/** Puts a route in place of the one at that interface key; returns the one it replaced, to be put back. */
	protected static StubServer.Route swap(String key, StubServer.Route with) {
		return routes().put(StubServer.pathOf(key), with);
	}

	/** Makes the server answer that path with an error (HTTP 500); returns the route it had, to put back. */
	protected static StubServer.Route down(String path) {
		return routes().put(path, r -> {
			throw new IllegalStateException("down");
		});
	}

	/** Makes the server answer every slot request with no slots, counting them; returns the route it had, to put back. */
	protected static StubServer.Route noSlots(java.util.concurrent.atomic.AtomicInteger asked) {
		return swap("URL_Order_CollTimeSpanApp", r -> {
			asked.incrementAndGet();
			return StubServer.ok(new org.json.JSONArray());
		});
	}

	/** Takes the device's network away (null) or gives back the one it had. */
	protected static android.net.NetworkInfo network(android.net.NetworkInfo info) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo had = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return had;
	}

	/** Drags a pull-down view far down and lets go, as a finger would. */
	protected static void pull(View pullDown) {
		long t = SystemClock.uptimeMillis();
		pullDown.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int i = 1; i <= 3; i++)
			pullDown.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 50, 10 + 600 * i, 0));
		pullDown.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 1810, 0));
	}

	/** Whether the pull-down header shows (a refresh runs) rather than hides above the content. */
	protected static boolean pulled(View pullDown) {
		return ((ViewGroup.MarginLayoutParams) ((ViewGroup) pullDown).getChildAt(0).getLayoutParams()).topMargin >= 0;
	}

	/** Runs the main looper for that many milliseconds. */
	protected static void idle(long ms) {
		final long end = System.currentTimeMillis() + ms;
		until("time to pass", () -> System.currentTimeMillis() >= end);
	}

	/** Waits for the app's background loads that started so far and hands their answers to the screens. */
	protected static void settle() {
		final boolean[] done = new boolean[1];
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		until("the loads to end", () -> done[0]);
		ShadowLooper.idleMainLooper();
	}

	/** Holds the server's answer to that key until the screen is left, then lets the screen's loads answer. */
	protected static void answerAfter(String key, Runnable leave) {
		final StubServer.Route original = routeOf(key);
		final java.util.concurrent.CountDownLatch left = new java.util.concurrent.CountDownLatch(1);
		swap(key, r -> {
			left.await(10, java.util.concurrent.TimeUnit.SECONDS);
			return original.answer(r);
		});
		try {
			leave.run();
		} finally {
			swap(key, original);
			left.countDown();
		}
		settle();
	}

	/**
	 * Binds one row view as scrolling does: to row own (its image, the server's picture named
	 * ownImage, fetched), then to row late, whose picture lateImage is not yet fetched, then to row
	 * own again. Once the late picture has come, the view still shows its own.
	 */
	protected static void keepsItsOwnImage(android.widget.Adapter a, int own, String ownImage, int late, String lateImage, int imageId)
			throws Exception {
		final View row = a.getView(own, null, null);
		final android.widget.ImageView iv = (android.widget.ImageView) row.findViewById(imageId);
		until("the row's own image", () -> imageColour(iv) == (ownImage.hashCode() & 0xFFFFFF));
		a.getView(late, row, null);
		a.getView(own, row, null);
		until("the late image", () -> com.zenromex.service.DataService.getInstance().loadCacheFile(server.base() + "img/" + lateImage) != null);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(ownImage.hashCode() & 0xFFFFFF, imageColour(iv));
	}

	/** The colour of an image view's picture (the server paints each in one colour), or 0 for none. */
	protected static int imageColour(android.widget.ImageView iv) {
		if (!(iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable))
			return 0;
		return ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF;
	}
}
