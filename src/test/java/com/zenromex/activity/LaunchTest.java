/*
 * Checks the app's start: the intro pager on first launch, the menu on later launches, and the
 * server address and URL table that start-up stores. Each test calls launch() more than once, each
 * call acting as a separate start of the app. The server address is read from UserData and the URL
 * rows from HttpUrlSQL.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.zenromex.dao.HttpUrlSQL;
import com.zenromex.db.SQLConnection;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class LaunchTest extends AppTest {

	@Test
	public void firstRunShowsTheIntroThenTheMenuAndLaterRunsGoStraightToTheMenu() throws Exception {
		Activity intro = launch();
		assertTrue(intro instanceof LoadingActivity);
		assertEquals(server().base(), UserData.getIp(intro));
		// At least 63 URL rows must be stored, and my_ADDR must hold the user-address path.
		assertTrue(new HttpUrlSQL(intro).findUrlByKey().size() >= 63);
		assertEquals("api/URL_User_UserAddr/", HttpUrlUnit.getInstance(intro).my_ADDR);

		ViewPager pager = (ViewPager) intro.findViewById(R.id.viewpager);
		// The last pager page carries the start button that opens the menu; a second launch goes
		// straight to the menu.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		until("the last page", () -> visibleStart(pager) != null);
		click(visibleStart(pager));
		next(MainMenuActivity.class);

		assertTrue(launch() instanceof MainMenuActivity);
	}

	@Test
	public void anOlderDatabaseAndAFailedFirstUrlDownloadStillLeaveEveryAddressWorking() throws Exception {
		// the database as version 1 of the app left it
		File path = RuntimeEnvironment.getApplication().getDatabasePath(SQLConnection.DATABASE_NAME);
		path.getParentFile().mkdirs();
		// A version-1 database with only the http_url table makes the next open run the upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("create table http_url(key varchar(100),value varchar(260),del_lable varchar(30))");
		old.setVersion(1);
		old.close();
		// a new process, whose first start can't reach the address the server gives
		HttpUrlUnit.httpUrl = null;
		// With the static httpUrl cleared and the server base pointed at an unreachable port, the
		// first URL download fails; the base is restored in finally.
		String base = server().store.base;
		server().store.base = "http://127.0.0.1:1/";
		try {
			Activity intro = launch();
			// as the main menu asks for its addresses
			HttpUrlUnit.getInstance(intro);
		} finally {
			server().store.base = base;
		}

		Activity menu = launch();
		assertTrue(new HttpUrlSQL(menu).findUrlByKey().size() >= 63);
		assertEquals("api/URL_User_UserAddr/", HttpUrlUnit.getInstance(menu).my_ADDR);
		HttpUrlSQL sql = new HttpUrlSQL(menu);
		// Updating a freshly added code must leave the new name, read back from pub_cant, a table
		// the version-1 database lacked.
		sql.addAdress("110105", "朝阳", "110100", "2024-01-01");
		sql.updateAdress("110105", "朝阳区", "110100", "2024-01-02");
		Cursor c = new SQLConnection(menu).getReadableDatabase().rawQuery("select cant_name from pub_cant", null);
		assertTrue(c.moveToFirst());
		assertEquals("朝阳区", c.getString(0));
		c.close();
	}

	@Test
	public void aFailedServerAddressLookupGoesOnWithTheStoredAddress() throws Exception {
		launch();
		// With the address lookup down, a later launch still reaches the menu and keeps the
		// address stored before.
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
