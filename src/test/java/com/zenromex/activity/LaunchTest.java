package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenromex.dao.HttpUrlSQL;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	@Test
	public void firstRunShowsTheIntroThenTheMenuAndLaterRunsGoStraightToTheMenu() throws Exception {
		Activity intro = launch();
		assertTrue(intro instanceof LoadingActivity);
		assertEquals(server().base(), UserData.getIp(intro));
		assertTrue(new HttpUrlSQL(intro).findUrlByKey().size() >= 63);
		assertEquals("api/URL_User_UserAddr/", HttpUrlUnit.getInstance(intro).my_ADDR);

		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		until("the last page", () -> visibleStart(pager) != null);
		click(visibleStart(pager));
		next(MainMenuActivity.class);

		assertTrue(launch() instanceof MainMenuActivity);
	}

	@Test
	public void aFailedServerAddressLookupGoesOnWithTheStoredAddress() throws Exception {
		launch();
		StubServer.Route ip = down("service/GetServiceIp.ashx");
		try {
			Activity next = launch();
			assertTrue(next instanceof MainMenuActivity);
			assertEquals(server().base(), UserData.getIp(next));
		} finally {
			server().route("service/GetServiceIp.ashx", ip);
		}
	}
}
