/*
 * Robolectric tests of the address screens against the stub server. They cover adding, editing and
 * deleting through the list, the form checks on the add and edit screens, picking an address for
 * an order, the paths taken when the server or network fails, and the area picker's reloading.
 * Each test logs in a fresh mobile number. It drives the screens by clicks, following the intents
 * they start with open, and checks both the views and what server().store.addresses holds for that
 * user code. A screen left for another is paused and stopped, then restarted and resumed, as
 * returning to it on a device would.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenromex.unit.UserData;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeResult;
import com.zenromex.server.StubServer;
import com.zenromex.unit.Area;
import com.zenromex.unit.SelectArea;
import com.zenromex.view.pickerView.AreaPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddressTest extends AppTest {

	/**
	 * Walks the whole list flow: two adds with the default switch tapped each time, a delete from
	 * edit mode, then an edit of the remaining row, checking rows and stored JSON after each step.
	 */
	@Test
	public void addTwoEditOneDeleteOneAndTheListShowsWhatTheServerHolds() throws Exception {
		String mobile = newMobile(), uc = login(mobile);
		MainMenuActivity menu = menu();
		// Reaches the address list as a user does, from the mine tab; open then takes the intent
		// that the click starts.
		click(menu.findViewById(R.id.about_tab));
		until("the mine tab", () -> menu.findViewById(R.id.more_bigger) != null);
		click(menu.findViewById(R.id.more_bigger));
		ActivityController<MyAddressActivity> listCtl = open(MyAddressActivity.class);
		MyAddressActivity list = listCtl.get();
		// A new user has no addresses, so the list shows its no_data view.
		until("the empty list", () -> list.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

		add(listCtl, "张三", "望京SOHO", "3号楼501", true);
		add(listCtl, "李四", "国贸大厦", "12层", true);
		// held is read once here; the later size and field checks rely on the server changing this
		// same list in place.
		List<JSONObject> held = server().store.addresses.get(uc);
		assertEquals(2, held.size());
		// Both adds tapped the default switch, yet only the newer address is stored as default;
		// the older one's IsDefault is back to 0.
		assertEquals("110105", held.get(0).getString("AreaCode"));
		assertEquals("北京市朝阳区", held.get(0).getString("PCAAddress"));
		assertEquals("0", held.get(0).getString("IsDefault"));
		assertEquals("1", held.get(1).getString("IsDefault"));
		ListView rows = (ListView) list.findViewById(R.id.address_listView);
		until("two rows", () -> rows.getChildCount() == 2);
		// texts joins each visible non-empty text with a newline, so only the default row carries
		// 默认, and the address line is the area name, the building and the detail run together.
		assertEquals("张三\n" + mobile + "\n北京市朝阳区望京SOHO3号楼501\n", texts(rows.getChildAt(0)));
		assertEquals("李四\n" + mobile + "\n默认\n北京市朝阳区国贸大厦12层\n", texts(rows.getChildAt(1)));

		// right_text toggles edit mode: its label becomes 完成 and each row's edit links appear.
		click(list.findViewById(R.id.right_text));
		assertEquals("完成", text(list, R.id.right_text));
		until("the edit links", () -> rows.getChildAt(0).findViewById(R.id.my_address_update_group)
				.getVisibility() == View.VISIBLE);
		click(rows.getChildAt(0).findViewById(R.id.my_address_del));
		assertEquals("确认删除地址吗？", texts(dialog().findViewById(R.id.messgae)).trim());
		// The confirm dialog's right button deletes, so the list drops to one row and the store to
		// one entry.
		click(dialog().findViewById(R.id.right_btn));
		until("one row", () -> rows.getChildCount() == 1);
		assertEquals(1, held.size());
		assertEquals("李四", held.get(0).getString("ReceiveName"));

		click(rows.getChildAt(0).findViewById(R.id.my_address_update));
		ActivityController<UpdateAddressActivity> updCtl = open(UpdateAddressActivity.class);
		// The list is stopped only after open has taken the edit intent, so restarting it later
		// follows the return path.
		listCtl.pause().stop();
		UpdateAddressActivity upd = updCtl.get();
		assertEquals("李四", text(upd, R.id.add_name));
		assertEquals("12层", text(upd, R.id.detail_address));
		((EditText) upd.findViewById(R.id.add_name)).setText("王五");
		((EditText) upd.findViewById(R.id.detail_address)).setText("15层");
		click(upd.findViewById(R.id.sumbit_add));
		until("the address saved", () -> upd.isFinishing());
		assertEquals("修改成功", toast());
		// Back on the list after the edit, the row keeps 默认 while its name and detail change.
		listCtl.restart().start().resume();
		until("the edited row", () -> rows.getChildCount() == 1 && texts(rows.getChildAt(0)).startsWith("王五"));
		assertEquals("王五\n" + mobile + "\n默认\n北京市朝阳区国贸大厦15层\n", texts(rows.getChildAt(0)));
		assertEquals(1, held.size());
		assertEquals("王五", held.get(0).getString("ReceiveName"));
		assertEquals("15层", held.get(0).getString("Address"));
		// The building chosen at add time stays, since the edit changed only the name and the
		// detail.
		assertEquals("国贸大厦", held.get(0).getString("LocateAddress"));
	}

	/**
	 * Checks the add form's toasts in the order it reports them: the name, a present mobile, the
	 * mobile format, then the detail. Nothing must reach the server.
	 */
	@Test
	public void theFormsRefuseAnEmptyNameABadMobileNoDetailAndAnAreaNotServed() throws Exception {
		String uc = login(newMobile());
		menu();
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AddAddressActivity.class)).setup().get();
		// Waits until the location result fills the city, so the checks below run on a form with
		// an area.
		until("the location fix", () -> text(add, R.id.add_city).length() > 0);
		assertEquals("请输入姓名", save(add, ""));
		// Clears the mobile field so that the next save reaches the empty-mobile check.
		click(add.findViewById(R.id.delete_text));
		assertEquals("请输入手机号码", save(add, "张三"));
		((EditText) add.findViewById(R.id.add_moilbe)).setText("1380013800");
		assertEquals("输入手机号码格式有误", save(add, "张三"));
		((EditText) add.findViewById(R.id.add_moilbe)).setText("13800138000");
		assertEquals("请输入详细的地址信息", save(add, "张三"));
		// the location fix gave no address, and no building was chosen
		((EditText) add.findViewById(R.id.detail_address)).setText("1号");
		assertEquals("请输入详细的地址信息", save(add, "张三"));
		assertFalse(add.isFinishing());
		// The user still has no address list on the server, so no save got through.
		assertNull(server().store.addresses.get(uc));

		// An edit screen opened with no address in its intent still checks the name first.
		UpdateAddressActivity upd = Robolectric.buildActivity(UpdateAddressActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UpdateAddressActivity.class)).setup().get();
		click(upd.findViewById(R.id.sumbit_add));
		assertEquals("请输入姓名", toast());

		// a building in Guangzhou, a city not open
		String adcode = System.getProperty("amap.adcode");
		// The old value is put back in the finally block, so later tests see the default area
		// again.
		System.setProperty("amap.adcode", "440106");
		try {
			click(add.findViewById(R.id.add_mansion));
			PoiKeywordSearchActivity poi = open(PoiKeywordSearchActivity.class).get();
			((EditText) poi.findViewById(R.id.keyWord)).setText("天河城");
			ListView tips = (ListView) poi.findViewById(R.id.address_listView);
			until("the input tips", () -> tips.getChildCount() > 0);
			tips.performItemClick(tips.getChildAt(0), 0, 0);
			// A refused area keeps the search screen open and sets no locationSeacrh, so the form
			// gets no building.
			until("the area check", () -> "该地址暂不在服务范围内".equals(toast()));
			assertFalse(poi.isFinishing());
			assertNull(AddAddressActivity.locationSeacrh);
		} finally {
			System.setProperty("amap.adcode", adcode);
		}
	}

	/**
	 * Seeds three addresses straight into the store, the first one default, and opens the order
	 * screen with the extras it is started with. The third row must show grey and be refused.
	 */
	@Test
	public void anOrderTakesTheAddressPickedFromTheListButNotAnUnavailableOne() throws Exception {
		String uc = login(newMobile());
		menu();
		List<JSONObject> held = new ArrayList<JSONObject>();
		held.add(address("赵六", "110105", "北京市朝阳区", "望京SOHO", "1号", "1"));
		held.add(address("孙七", "110108", "北京市海淀区", "中关村", "2号", "0"));
		held.add(address("周八", "310104", "上海市徐汇区", "徐家汇", "3号", "0"));
		server().store.addresses.put(uc, held);
		// as PieceActivity starts the order screen
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SumbitPieceOrderActivity.class)
				.putExtra("order_type", "1").putExtra("order_count", "1").putExtra("order_money", "12.0")
				.putExtra("product", "[{\"ProOrderCategoryCode\":\"101\",\"ItemCount\":1}]");
		ActivityController<SumbitPieceOrderActivity> orderCtl = Robolectric.buildActivity(SumbitPieceOrderActivity.class,
				intent).setup();
		SumbitPieceOrderActivity order = orderCtl.get();
		// The order screen fills in the stored default address by itself.
		until("the default address", () -> "赵六".equals(text(order, R.id.sumbit_order_name)));

		click(order.findViewById(R.id.has_address));
		ActivityController<MyAddressActivity> listCtl = open(MyAddressActivity.class);
		// The order screen is stopped once the list's intent is taken, and is resumed after the
		// pick.
		orderCtl.pause().stop();
		MyAddressActivity list = listCtl.get();
		ListView rows = (ListView) list.findViewById(R.id.address_listView);
		until("three rows", () -> rows.getChildCount() == 3);
		// Only the third row gets the grey background of an address that cannot be used; the
		// second keeps another colour.
		int grey = list.getResources().getColor(R.color.text_d0d0d0);
		assertEquals(grey, ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
		assertTrue(grey != ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());

		// Tapping the grey row does nothing: no refresh flag is set, the list stays open, and the
		// order still shows 赵六 after the looper runs.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		assertFalse(SumbitPieceOrderActivity.isRefreshAdd);
		ShadowLooper.idleMainLooper();
		assertFalse(list.isFinishing());
		assertEquals("赵六", text(order, R.id.sumbit_order_name));

		// Tapping a usable row runs the area check, closes the list, and hands the address to the
		// order screen through static fields.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		until("the address check", () -> list.isFinishing());
		orderCtl.restart().start().resume();
		assertEquals("孙七", text(order, R.id.sumbit_order_name));
		// The order shows the area name and the detail, without the building.
		assertEquals("北京市海淀区2号", text(order, R.id.address_detail));
		assertEquals(held.get(1).getString("AddressId"), SumbitPieceOrderActivity.addressInfo.get("AddressId"));
	}

	/**
	 * Builds a stored address in the server's JSON shape, with a fresh id and a fixed mobile and
	 * coordinates; isDefault is the string "1" or "0".
	 */
	private static JSONObject address(String name, String area, String pca, String locate, String detail,
			String isDefault) throws Exception {
		return new JSONObject().put("AddressId", server().store.newId("")).put("ReceiveName", name)
				.put("Mobile", "13800138000").put("AreaCode", area).put("PCAAddress", pca).put("LocateAddress", locate)
				.put("Address", detail).put("Longitude", "116.4").put("Latitude", "39.9").put("IsDefault", isDefault);
	}

	/** Taps save with that name; the toast it gives. */
	private static String save(AddAddressActivity add, String name) {
		((EditText) add.findViewById(R.id.add_name)).setText(name);
		click(add.findViewById(R.id.sumbit_add));
		return toast();
	}

	/** Adds an address from the list: the form, a building from the place search, save. */
	private void add(ActivityController<MyAddressActivity> listCtl, String name, String building, String detail,
			boolean isDefault) {
		click(listCtl.get().findViewById(R.id.add_new_address));
		ActivityController<AddAddressActivity> addCtl = open(AddAddressActivity.class);
		// The list is paused only after open has taken the add intent.
		listCtl.pause().stop();
		AddAddressActivity add = addCtl.get();
		((EditText) add.findViewById(R.id.add_name)).setText(name);
		click(add.findViewById(R.id.add_mansion));
		ActivityController<PoiKeywordSearchActivity> poiCtl = open(PoiKeywordSearchActivity.class);
		addCtl.pause().stop();
		PoiKeywordSearchActivity poi = poiCtl.get();
		((EditText) poi.findViewById(R.id.keyWord)).setText(building);
		ListView tips = (ListView) poi.findViewById(R.id.address_listView);
		// The tips fill in asynchronously, so the wait needs both an adapter and a first child
		// before clicking.
		until("the input tips", () -> tips.getAdapter() != null && tips.getChildCount() > 0);
		tips.performItemClick(tips.getChildAt(0), 0, 0);
		// The search screen closes only once the tapped building passes the area check.
		until("the area check", () -> poi.isFinishing());
		// Resuming the form shows the chosen building in add_mansion, which the next line checks.
		addCtl.restart().start().resume();
		assertEquals(building, text(add, R.id.add_mansion));
		((EditText) add.findViewById(R.id.detail_address)).setText(detail);
		// One tap on the default row marks the new address as default.
		if (isDefault)
			click(add.findViewById(R.id.add_is_default_layou));
		click(add.findViewById(R.id.sumbit_add));
		until("the address saved", () -> add.isFinishing());
		assertEquals("添加成功", toast());
		listCtl.restart().start().resume();
	}

	/**
	 * Points the app at a local port where the tests expect nothing to answer, then checks that
	 * the list and the edit form each show the load_err string.
	 */
	@Test
	public void theListAndTheEditFormSayWhenTheServerCannotBeReached() throws Exception {
		login(newMobile());
		launch();
		UserData.saveIp(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/");
		String err = RuntimeEnvironment.getApplication().getString(R.string.load_err);
		Robolectric.buildActivity(MyAddressActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class)).setup();
		until("the list's load error", () -> err.equals(toast()));

		// Clears the latest toast so that the second wait cannot pass on the list's message.
		ShadowToast.reset();
		UpdateAddressActivity upd = Robolectric.buildActivity(UpdateAddressActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UpdateAddressActivity.class)).setup().get();
		((EditText) upd.findViewById(R.id.add_name)).setText("张三");
		((EditText) upd.findViewById(R.id.add_moilbe)).setText("13800138000");
		((EditText) upd.findViewById(R.id.detail_address)).setText("1号");
		click(upd.findViewById(R.id.sumbit_add));
		until("the save's load error", () -> err.equals(toast()));
		// The failed save leaves the form open with its input.
		assertFalse(upd.isFinishing());
	}

	/**
	 * Covers three failure paths: no address found for a tip, a failed area check while picking
	 * for an order, and a list opened with no network. Each must leave no spinner or dialog up and
	 * no unchecked address passed on.
	 */
	@Test
	public void noAddressFoundOrAFailedLoadOrCheckLeavesNoScreenWaitingNorAnUncheckedAddress() throws Exception {
		String uc = login(newMobile());
		menu();
		// the place search finds no address for the tapped tip
		PoiKeywordSearchActivity poi = Robolectric.buildActivity(PoiKeywordSearchActivity.class).setup().get();
		poi.pdShowing();
		// GeocodeResult's list constructor is not public, so reflection builds the empty result.
		Constructor<GeocodeResult> result = GeocodeResult.class.getDeclaredConstructor(List.class);
		result.setAccessible(true);
		// Calls the geocode callback directly, after showing the progress dialog, so that the
		// dialog's closing can be checked.
		poi.onGeocodeSearched(result.newInstance(new ArrayList<GeocodeAddress>()), 0);
		assertFalse(dialog().isShowing());
		assertEquals("未找到该地址", toast());

		// the check of an address picked for an order fails
		address(uc, "110105");
		String path = StubServer.pathOf("URL_Common_IsServiceAreaV2");
		// down makes the area check answer with an error; the finally block puts the old route
		// back for later tests.
		StubServer.Route check = down(path);
		try {
			// The select_add extra opens the list in picking mode for an order of type 1.
			MyAddressActivity list = Robolectric.buildActivity(MyAddressActivity.class,
					new Intent().putExtra("select_add", "by_order").putExtra("order_type", "1")).setup().get();
			ListView rows = (ListView) list.findViewById(R.id.address_listView);
			until("the row", () -> rows.getChildCount() == 1);
			rows.performItemClick(rows.getChildAt(0), 0, 0);
			// The failed check closes the progress dialog and passes no address to the order
			// screen.
			until("the failed check", () -> !dialog().isShowing());
			assertFalse(SumbitPieceOrderActivity.isRefreshAdd);
			assertNull(SumbitPieceOrderActivity.addressInfo);
			assertFalse(list.isFinishing());
		} finally {
			server().route(path, check);
		}

		// the list can't load offline
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		MyAddressActivity offline = Robolectric.buildActivity(MyAddressActivity.class).setup().get();
		// With no active network the list still ends its load by hiding the spinner.
		until("the spinner to go", () -> offline.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	/**
	 * Drives the area picker dialog. Moving the city wheel reloads districts from the server, and
	 * a refused reload clears the selection without leaving a dialog up.
	 */
	@Test
	public void theAreaPickerTakesTheAreasOfTheCityItReloadsFor() throws Exception {
		login(newMobile());
		menu();
		MyAddressActivity screen = Robolectric.buildActivity(MyAddressActivity.class).setup().get();
		// Only Beijing's districts are passed in; Shanghai's must come from the server when the
		// city wheel moves.
		List<Area> cities = Arrays.asList(area("110100", "110000", "北京市"), area("310100", "310000", "上海市"));
		List<Area> areas = Arrays.asList(area("110101", "110100", "东城区"), area("110105", "110100", "朝阳区"),
				area("110108", "110100", "海淀区"));
		final SelectArea[] chosen = new SelectArea[1];
		// Indexes 0 and 0 start on Beijing and its first district; the callback keeps the
		// SelectArea for the final check.
		screen.showselectAreaDialog(cities, areas, 0, 0, a -> chosen[0] = a);
		final Dialog d = dialog();
		final AreaPicker picker = (AreaPicker) d.findViewById(R.id.area_picker);
		// Shanghai: its districts come and the first is chosen, then the third
		scroll(d.findViewById(R.id.city), 1);
		until("Shanghai's first district", () -> "310101".equals(areaCode(picker)));
		// Two rows down the district wheel gives Shanghai's third district.
		scroll(d.findViewById(R.id.area), 2);
		assertEquals("310115", areaCode(picker));
		// back to Beijing, whose districts the server refuses; then Shanghai again
		StubServer.Route pca = routeOf("URL_Address_PCA");
		// The stub refuses every district request while this route is in place, so the reload for
		// Beijing fails.
		server().route(StubServer.pathOf("URL_Address_PCA"), r -> StubServer.fail("暂无区域"));
		try {
			scroll(d.findViewById(R.id.city), -1);
			// A refused reload leaves no selected area and no dialog showing.
			until("the refusal", () -> picker.getSelectedArea() == null && !dialog().isShowing());
			// Scrolling the district wheel after the refusal must not fail.
			scroll(d.findViewById(R.id.area), 1);
		} finally {
			server().route(StubServer.pathOf("URL_Address_PCA"), pca);
		}
		// With the route put back, Shanghai loads again and its first district is chosen.
		scroll(d.findViewById(R.id.city), 1);
		until("Shanghai's first district", () -> "310101".equals(areaCode(picker)));
		click(d.findViewById(R.id.sure_selected));
		// The confirm button hands the chosen area, with Shanghai's city code, to the callback.
		assertEquals("310100", chosen[0].getCityCode());
	}

	/**
	 * Builds an Area from its code, its parent's code and its name.
	 */
	private static Area area(String code, String parent, String name) {
		Area a = new Area();
		a.setAreaId(code);
		a.setParentCode(parent);
		a.setAreaName(name);
		return a;
	}

	/** The area code the picker holds: SelectArea has no reader for it. */
	private static String areaCode(AreaPicker picker) throws Exception {
		// With no selection, this returns null instead of failing on the reflection below.
		if (picker.getSelectedArea() == null)
			return null;
		Field f = SelectArea.class.getDeclaredField("areaCode");
		f.setAccessible(true);
		return (String) f.get(picker.getSelectedArea());
	}
}
