/*
 * Drives the login screen against the stub server. The tests cover a refused code, codes filled in
 * from incoming SMS broadcasts, a successful login that opens the tabs, logout through the Mine
 * tab's confirm dialog, and the input checks. Each test checks results in three places: the
 * widgets and toasts, the values kept by UserData, and the server's store. A change in any one of
 * them shows up as a failed assert. The sms helper builds the same broadcast a received message
 * would produce, so the code box can be filled without a real phone.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenromex.fragment.MineFragemt;
import com.zenromex.fragment.MyOrderFragment;
import com.zenromex.unit.UserData;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class LoginTest extends AppTest {

	@Test
	public void aWrongCodeIsRefusedAndTheSmsCodeLogsInAndOpensTheTabs() throws Exception {
		// Opening the order tab while logged out must lead to LoginActivity. The menu is kept so
		// its stored user data can be checked after the login.
		MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.order_tab));
		LoginActivity login = next(LoginActivity.class);
		String mobile = newMobile();
		type(login, R.id.login_moible, mobile);
		click(login.findViewById(R.id.login_getCode));
		// The code is read from the server's store, not invented, because the later SMS must carry
		// exactly the code the server issued.
		until("the code to be sent", () -> server().store.smsCodes.containsKey(mobile));
		// The countdown text ending in " 秒" shows that the send went through. While it runs, the
		// button must not be clickable, so a second code cannot be requested.
		until("the countdown", () -> text(login, R.id.login_getCode).endsWith(" 秒"));
		assertFalse(login.findViewById(R.id.login_getCode).isClickable());

		String code = server.store.smsCodes.get(mobile);
		// Whatever code was issued, the other of "0000" and "1111" is typed, so the attempt is
		// wrong in every case. For example, an issued "0000" gives "1111", and any other code
		// gives "0000".
		type(login, R.id.login_auth_code, code.equals("0000") ? "1111" : "0000");
		assertTrue(login.findViewById(R.id.login_login).isClickable());
		click(login.findViewById(R.id.login_login));
		until("the refusal", () -> "验证码错误".equals(toast()));
		// After the refusal, no user code is kept (the "NO" value), the server has created no user
		// for the mobile, and the login screen stays open.
		assertEquals("NO", UserData.getUserCode(login));
		assertEquals(null, server.store.userByMobile(mobile));
		assertFalse(login.isFinishing());

		// an SMS with no code in brackets leaves the box as it is
		login.sendBroadcast(sms("您的快递已到，请及时取件"));
		// A bracket that is opened but never closed must be ignored too, not only a message with
		// no brackets at all.
		login.sendBroadcast(sms("您的快递(丰巢柜已到"));
		// Idling the main looper delivers both broadcasts before the box is read. An unchanged box
		// then proves they were handled and ignored, not just still pending.
		ShadowLooper.idleMainLooper();
		assertEquals(code.equals("0000") ? "1111" : "0000", text(login, R.id.login_auth_code));

		// the code comes by SMS and fills the box
		login.sendBroadcast(sms("【洗衣】您的验证码(" + code + ")，5分钟内有效"));
		until("the code from the SMS", () -> code.equals(text(login, R.id.login_auth_code)));
		click(login.findViewById(R.id.login_login));
		// A successful login finishes the login screen, and control goes back to the menu that
		// opened it.
		until("the login", login::isFinishing);
		// The stored user code, mobile, push alias and city must all match the user the server
		// created. The used code must be gone from the server so it cannot log in twice.
		JSONObject user = server.store.userByMobile(mobile);
		assertEquals(user.getString("UserCode"), UserData.getUserCode(menu));
		assertEquals(mobile, UserData.getUserMobile(menu));
		assertEquals(user.getString("UserCode"), JPushInterface.lastAlias);
		assertEquals(UserData.getCityCode(menu), user.getString("CityCode"));
		assertFalse(server.store.smsCodes.containsKey(mobile));

		click(menu.findViewById(R.id.order_tab));
		until("the order tab", () -> shown(menu) instanceof MyOrderFragment);
		// Colours are ARGB. The selected tab's label turns 0xFF0277BD and the home label stays
		// 0xFF999999, so a change to the tab styles fails here.
		assertEquals(0xFF0277BD, ((TextView) menu.findViewById(R.id.order_text)).getCurrentTextColor());
		assertEquals(0xFF999999, ((TextView) menu.findViewById(R.id.home_text)).getCurrentTextColor());
		click(menu.findViewById(R.id.about_tab));
		until("the mine tab", () -> shown(menu) instanceof MineFragemt);
		// The Mine tab must show the logged-in mobile somewhere in its view tree.
		assertTrue(texts(shown(menu).getView()).contains(mobile));
	}

	@Test
	public void logoutAsksFirstThenTheTabsAskForLoginAgain() throws Exception {
		// The login is made before the menu starts, so the tabs open directly instead of the login
		// screen.
		login(newMobile());
		MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.about_tab));
		until("the mine tab", () -> shown(menu) instanceof MineFragemt);
		// the service number opens the dialer
		click(shown(menu).getView().findViewById(R.id.right_text));
		// Robolectric records every started activity. The dial intent is read before any other
		// screen starts so it is the next one in that record.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-000-0000", dial.getDataString());

		click(shown(menu).getView().findViewById(R.id.more_loginout));
		assertEquals("确定要退去登录吗？", text(dialog(), R.id.messgae));
		// The right button cancels: the dialog closes and the stored login must survive.
		click(dialog().findViewById(R.id.right_btn));
		assertFalse(dialog().isShowing());
		assertTrue("取消 keeps the login", !"NO".equals(UserData.getUserCode(menu)));

		click(shown(menu).getView().findViewById(R.id.more_loginout));
		// The left button confirms the logout, which clears both the stored user code and the
		// mobile to "NO".
		click(dialog().findViewById(R.id.left_btn));
		assertEquals("已退出", toast());
		assertEquals("NO", UserData.getUserCode(menu));
		assertEquals("NO", UserData.getUserMobile(menu));
		// After logout the logout row is hidden, and both the order tab and the Mine tab must lead
		// to LoginActivity again.
		assertFalse(shown(menu).getView().findViewById(R.id.more_loginout).isShown());
		click(menu.findViewById(R.id.order_tab));
		next(LoginActivity.class);
		click(menu.findViewById(R.id.about_tab));
		next(LoginActivity.class);
	}

	@Test
	public void aBadMobileOrAShortCodeIsNotSent() throws Exception {
		// The login screen is built on its own, with nobody logged in, so only its own checks are
		// tested.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// "1234567" has only seven digits. Both the code request and the login are refused, each
		// with its own toast message.
		type(login, R.id.login_moible, "1234567");
		click(login.findViewById(R.id.login_getCode));
		assertEquals("输入的有机号码有误，核对后重新输入", toast());
		click(login.findViewById(R.id.login_login));
		assertEquals("号码有误，核对后重新输入", toast());

		String mobile = newMobile();
		type(login, R.id.login_moible, mobile);
		// A two-digit code keeps the login button not clickable. A click still gives the prompt
		// toast instead of a login.
		type(login, R.id.login_auth_code, "12");
		assertFalse(login.findViewById(R.id.login_login).isClickable());
		click(login.findViewById(R.id.login_login));
		assertEquals("请输入收到的验证码", toast());
	}

	/**
	 * setText fires the EditText's text watchers just as typing would, so the screen's enable and
	 * disable logic runs.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The broadcast of an incoming SMS: one GSM deliver PDU, the text in UCS-2. */
	private static Intent sms(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// UTF-16BE gives two bytes for each of these characters, so a 20-character text makes a
		// 40-byte body.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The last header byte is the body length cast to a byte. A body over 255 bytes (more than
		// 127 characters) would wrap around, but the texts used here stay far below that.
		byte[] head = { 0x00, 0x04, 0x0b, (byte) 0x91, 0x31, 0x06, 0x00, 0x00, 0x00, (byte) 0xf0, 0x00, 0x08,
				0x51, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length };
		pdu.write(head, 0, head.length);
		pdu.write(body, 0, body.length);
		// The raw PDU goes in a one-element "pdus" array, and the "3gpp" format is named. These
		// are the extras that Android's SMS message parsing reads from this broadcast.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() })
				.putExtra("format", "3gpp");
	}
}
