/*
 * Tests SendOnActivity, the gift screen for monthly-washing packages, reached from
 * BookMonthActivity or opened directly by open. Packages come from MonthTest.pkg: with 0 as the
 * second argument the screen shows 6 calls left, and with 6 it shows none. Gifts go out through
 * the SMS dialog that sms fills, or are shared through the share SDK, whose WXAPIFactory.SENT list
 * the test reads. Results are checked in server().store.packages and on the screens of both giver
 * and friend.
 */
package com.zenromex.activity;

import static com.zenromex.activity.MonthTest.pkg;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import android.view.View;
import com.zenromex.server.StubServer;

import java.time.LocalDate;

/** Giving monthly washing to a friend. */
public class GiftTest extends AppTest {

	@Test
	public void giveOneServiceBySmsAndTheFriendHasIt() throws Exception {
		String uc = login(newMobile()), friend = newMobile();
		JSONObject p = pkg(uc, 0);
		MainMenuActivity menu = menu();
		click(category(menu, "包月洗"));
		BookMonthActivity use = next(BookMonthActivity.class);
		// right_text on the booking screen opens the gift screen for the package in use.
		click(use.findViewById(R.id.right_text));
		SendOnActivity send = next(SendOnActivity.class);
		until("the count left", () -> text(send, R.id.send_on_serivce_count).equals("所购服务，还剩6次"));
		Dialog sms = sms(send, friend, "送你一次包月洗");
		click(sms.findViewById(R.id.send_msg_sending));
		// The result dialog carries its text in the messgae view. After its right button the count
		// reloads from 6 to 5 left, and p must then show Used 1.
		until("the gift's answer", () -> dialog().findViewById(R.id.messgae) != null);
		assertEquals("转赠成功", toast());
		assertEquals("已转赠", text(dialog(), R.id.messgae));
		click(dialog().findViewById(R.id.right_btn));
		until("the new count", () -> text(send, R.id.send_on_serivce_count).equals("所购服务，还剩5次"));
		assertEquals(1, p.getInt("Used"));

		// Logging in as the friend and opening monthly washing from the same menu shows the one
		// gifted call.
		String fc = login(friend);
		click(category(menu, "包月洗"));
		BookMonthBNoOrderWashing buy = next(BookMonthBNoOrderWashing.class);
		assertEquals("已有1次（获赠）包月服务", text(buy, R.id.month_be_gived_count));
		// The friend's package is found by UserCode; it has TypeID 2, as the gifted packages built
		// later in this class do, and it carries the SMS message.
		JSONObject gift = server().store.packages.stream().filter(x -> x.optString("UserCode").equals(fc)).findFirst().get();
		assertEquals("2", gift.getString("TypeID"));
		assertEquals("送你一次包月洗", gift.getString("Msg"));
	}

	@Test
	public void aGiftNeedsAGoodMobileAndACallLeftWeChatSharesTheServersLink() throws Exception {
		String uc = login(newMobile());
		JSONObject p = pkg(uc, 0);
		SendOnActivity send = open(p);
		// A five-digit number is refused on the screen, so no call is used.
		Dialog sms = sms(send, "12345", "");
		click(sms.findViewById(R.id.send_msg_sending));
		assertEquals("请您输入正确的手机号码", toast());
		assertEquals(0, p.getInt("Used"));

		// SENT's size before the share lets the check see the new request, which is then the last
		// entry.
		final int sent = WXAPIFactory.SENT.size();
		click(send.findViewById(R.id.send_on_weixin));
		click(dialog().findViewById(R.id.send_to_friend));
		until("the share", () -> WXAPIFactory.SENT.size() > sent);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(WXAPIFactory.SENT.size() - 1);
		String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
		// The shared link is the server base plus page/share with the package's MOrderID, posted
		// to the timeline scene.
		assertEquals(server().base() + "page/share?MOrderID=" + p.getString("MOrderID"), link);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);

		// A package with all six calls used shows 0 left, and the gift is refused by the server,
		// so the toast is awaited.
		JSONObject none = pkg(login(newMobile()), 6);
		SendOnActivity empty = open(none);
		until("the count left", () -> text(empty, R.id.send_on_serivce_count).equals("所购服务，还剩0次"));
		click(sms(empty, newMobile(), "").findViewById(R.id.send_msg_sending));
		until("the refusal", () -> "您的包月服务已没有可转赠的次数".equals(toast()));
	}

	/** SendOnActivity as BookMonthActivity opens it for the package. */
	private static SendOnActivity open(JSONObject p) throws Exception {
		launch();
		// The count shown does not come from m_order_count: with 0 passed here, a fresh package
		// still shows 6 left.
		Intent intent = new Intent().putExtra("m_order_id", p.getString("MOrderID")).putExtra("m_order_count", "0");
		return Robolectric.buildActivity(SendOnActivity.class, intent).setup().get();
	}

	/** The SMS dialog, filled in. */
	private static Dialog sms(SendOnActivity send, String mobile, String msg) {
		// Opens the SMS dialog and returns it with both fields set but nothing sent.
		click(send.findViewById(R.id.send_on_msg));
		Dialog d = dialog();
		((EditText) d.findViewById(R.id.send_input_mobile)).setText(mobile);
		((EditText) d.findViewById(R.id.send_input_msg)).setText(msg);
		return d;
	}

	@Test
	public void aFailedRefreshOfTheCountPutsItsHeaderAway() throws Exception {
		SendOnActivity send = open(pkg(login(newMobile()), 0));
		until("the count left", () -> text(send, R.id.send_on_serivce_count).equals("所购服务，还剩6次"));
		// swap returns the handler it replaced for the finally block; the empty body makes the
		// count refresh fail.
		StubServer.Route had = swap("URL_User_GiftOrderInfo", r -> "");
		try {
			final View refresh = send.findViewById(R.id.refresh_root);
			pull(refresh);
			assertTrue(pulled(refresh));
			until("the load error", () -> "网络连接失败，请稍后再试".equals(toast()));
			// By the time the error toast has shown, the header is already put away, so no wait is
			// needed here.
			assertFalse(pulled(refresh));
		} finally {
			swap("URL_User_GiftOrderInfo", had);
		}
	}

	@Test
	public void theBoughtPackageStaysTheChosenOneBetweenGiftedOnes() throws Exception {
		String uc = login(newMobile());
		JSONObject p = pkg(uc, 0);
		// Two one-call packages with TypeID 2 are added beside the bought one, so monthData
		// returns three services with the bought one first.
		for (int i = 0; i < 2; i++)
			server().store.packages.add(new JSONObject().put("MOrderID", server().store.newId("G")).put("UserCode", uc).put("TypeID", "2")
					.put("Total", 1).put("Used", 0).put("StartDate", LocalDate.now().toString())
					.put("EndDate", LocalDate.now().plusMonths(1).toString()).put("Calls", new JSONArray()));
		// The services are reordered so that a gifted one comes first; the bought package must
		// still be chosen, not whichever is first in the list.
		JSONObject data = MonthTest.monthData(uc);
		JSONArray services = data.getJSONArray("m_OrderMonthService");
		// a gifted entry first, then the bought one, then a gifted one
		data.put("m_OrderMonthService", new JSONArray().put(services.get(1)).put(services.get(0)).put(services.get(2)));
		launch();
		BookMonthActivity use = Robolectric.buildActivity(BookMonthActivity.class, new Intent().putExtra("order_data", data.toString()))
				.setup().get();
		click(use.findViewById(R.id.month_sumbit_order));
		// The booking dialog names the bought package's first call, and the gift screen receives
		// the bought package's MOrderID.
		assertEquals("包月洗_第零次", text(dialog(), R.id.month_sevice_count));
		dialog().dismiss();
		click(use.findViewById(R.id.right_text));
		SendOnActivity send = next(SendOnActivity.class);
		assertEquals(p.getString("MOrderID"), send.getIntent().getStringExtra("m_order_id"));
	}
}
