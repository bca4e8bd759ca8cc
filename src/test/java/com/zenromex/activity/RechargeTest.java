/*
 * Covers topping up the balance by prepaid card and by online WeChat payment, plus the account
 * summary, driving PayCardActivity and AccountActivity under Robolectric against the in-process
 * server. Tests seed cards and user figures straight into the server's store, act on the screens,
 * then wait with until for dialogs, toasts or texts and check the stored balance and pay orders.
 * rechargeOf finds the user's recharge pay order, so a test can match it with the last WeChat
 * request in PayStandIn.lastResult and mark it paid itself. Routes replaced for failure cases are
 * put back in finally blocks.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.modelpay.PayStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import android.view.View;
import com.zenromex.server.StubServer;

public class RechargeTest extends AppTest {

	/** A text of the dialog that shows, or null. */
	static String dialogText(int id) {
		// Returns null when no dialog is showing or the dialog lacks that view, so until keeps
		// waiting instead of failing on a null.
		TextView t = dialog() == null || !dialog().isShowing() ? null : (TextView) dialog().findViewById(id);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void aCardRaisesTheBalanceOnceAndTheLedgerListsIt() throws Exception {
		final String uc = login(newMobile());
		String pwd = "C" + uc;
		// The card is keyed by its password, built from the user code; it holds 30 and starts
		// unused.
		server().store.cards.put(pwd, new JSONObject().put("Amount", 30).put("Used", false));
		final MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.about_tab));
		// A new user starts at ￥0, shown on this tab with no decimals.
		until("Mine's balance", () -> menu.findViewById(R.id.mine_balance) != null
				&& "￥0".equals(text(menu, R.id.mine_balance)));

		click(menu.findViewById(R.id.mine_to_paymnet));
		final PayCardActivity pay = next(PayCardActivity.class);
		loaded(pay);
		click(pay.findViewById(R.id.pay_binding_card));
		until("the card page", () -> pay.findViewById(R.id.card_psw) != null);
		assertEquals("充值卡充值", text(pay, R.id.title_text));
		((EditText) pay.findViewById(R.id.card_psw)).setText(pwd);
		click(pay.findViewById(R.id.card_money_sumbit));
		// The success message carries the card's 30; confirming it empties the password field, and
		// the stored balance is 0 + 30.
		until("the success dialog", () -> "充值卡充值成功，充值金额：30元".equals(dialogText(R.id.messgae)));
		click(dialog().findViewById(R.id.right_btn));
		assertEquals("", text(pay, R.id.card_psw));
		assertEquals(30.0, server().store.users.get(uc).getDouble("Balance"), 0.001);

		// the same card again is refused and the balance stays
		((EditText) pay.findViewById(R.id.card_psw)).setText(pwd);
		// The second use of the same password is refused and credits nothing.
		click(pay.findViewById(R.id.card_money_sumbit));
		until("the refusal", () -> "该充值卡已被使用".equals(toast()));
		assertEquals(30.0, server().store.users.get(uc).getDouble("Balance"), 0.001);

		click(menu.findViewById(R.id.mine_balance_deatils));
		final BalanceActivity balance = next(BalanceActivity.class);
		// The ledger header shows the new balance, and its rows include the card recharge of 30.
		until("the ledger", () -> "￥30".equals(text(balance, R.id.balance_num)));
		String rows = texts(balance.findViewById(R.id.balance_list));
		assertTrue(rows, rows.contains("充值卡充值") && rows.contains("￥30"));
	}

	@Test
	public void anOnlineRechargeIsCreditedOnlyWhenPaid() throws Exception {
		final String uc = login(newMobile());
		menu();
		ActivityController<PayCardActivity> c = Robolectric.buildActivity(PayCardActivity.class).setup();
		final PayCardActivity pay = c.get();
		// The online page lists three pay methods, with WeChat first.
		until("the pay methods", () -> ((ViewGroup) pay.findViewById(R.id.add_pay_way)).getChildCount() == 3);
		assertTrue(texts(pay.findViewById(R.id.add_pay_way)).startsWith("微信支付\n微信安全支付"));
		((EditText) pay.findViewById(R.id.on_line_money)).setText("50");
		click(pay.findViewById(R.id.pay_online_sumbit));
		// The wait ends once the server holds a recharge order whose PayReOrderID matches the
		// prepayId of the last WeChat request; the amount 50 travels in extData as 50.0.
		until("the WeChat payment of the recharge", () -> rechargeOf(uc) != null && PayStandIn.lastResult != null
				&& rechargeOf(uc).getString("PayReOrderID").equals(PayStandIn.lastResult.prepayId));
		assertEquals("50.0", PayStandIn.lastResult.extData);

		// back from WeChat: the screen asks the server, which has not been paid
		c.pause().resume();
		// The server has not marked the recharge paid, so the failure dialog shows, the order
		// stays at 50 unpaid and the balance stays 0.
		until("the result dialog", () -> "付款失败！".equals(dialogText(R.id.messgae)));
		assertEquals("继续支付", dialogText(R.id.right_btn));
		assertFalse(rechargeOf(uc).getBoolean("Paid"));
		assertEquals(50.0, rechargeOf(uc).getDouble("Money"), 0.001);
		assertEquals(0.0, server().store.users.get(uc).getDouble("Balance"), 0.001);

		// paid the second time (the test's own call): the money is credited
		click(dialog().findViewById(R.id.right_btn));
		// The first order id is kept so the wait can tell a new WeChat request from the old one.
		final String first = rechargeOf(uc).getString("PayReOrderID");
		click(pay.findViewById(R.id.pay_online_sumbit));
		until("the second payment", () -> !first.equals(PayStandIn.lastResult.prepayId)
				&& rechargeOf(uc).getString("PayReOrderID").equals(PayStandIn.lastResult.prepayId));
		// The test marks the second recharge paid itself; the next resume then credits 50 and
		// shows the success message.
		rechargeOf(uc).put("Paid", true);
		c.pause().resume();
		until("the success dialog", () -> "已充值成功50.0元".equals(dialogText(R.id.messgae)));
		assertEquals(50.0, server().store.users.get(uc).getDouble("Balance"), 0.001);
	}

	/** The user's newest recharge order on the server. */
	static JSONObject rechargeOf(String uc) {
		// Returns the last match in the map's iteration order, or null if none matches; rows
		// without ReOrderID are skipped.
		JSONObject last = null;
		for (JSONObject o : server().store.payOrders.values())
			if (uc.equals(o.optString("UserCode")) && o.has("ReOrderID"))
				last = o;
		return last;
	}

	@Test
	public void theRechargeAndAccountChecks() throws Exception {
		final String uc = login(newMobile());
		menu();
		final PayCardActivity pay = Robolectric.buildActivity(PayCardActivity.class).setup().get();
		loaded(pay);
		// no amount; an amount the server refuses
		click(pay.findViewById(R.id.pay_online_sumbit));
		// An empty amount is refused on the device, and no request is sent.
		assertEquals("请输入充值金额", toast());
		((EditText) pay.findViewById(R.id.on_line_money)).setText("0");
		click(pay.findViewById(R.id.pay_online_sumbit));
		// Zero passes that check, but the server refuses it, and no recharge order is stored.
		until("the refusal", () -> "获取充值信息失败".equals(toast()));
		assertEquals(null, rechargeOf(uc));

		// no password; a wrong one
		click(pay.findViewById(R.id.pay_binding_card));
		until("the card page", () -> pay.findViewById(R.id.card_psw) != null);
		click(pay.findViewById(R.id.card_money_sumbit));
		// The card page refuses an empty password on the device, and the server refuses an unknown
		// one.
		assertEquals("请输入充值卡密码", toast());
		((EditText) pay.findViewById(R.id.card_psw)).setText("nosuchcard");
		click(pay.findViewById(R.id.card_money_sumbit));
		until("the refusal", () -> "充值卡密码错误".equals(toast()));

		// the account summary from the server's figures
		server().store.users.get(uc).put("Balance", 12.5).put("UserCount", 2);
		final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		until("the account", () -> "￥12.5".equals(text(account, R.id.account_balance)));
		assertEquals("0张", text(account, R.id.account_coupon_count));
		assertEquals("2人", text(account, R.id.account_invite_count));
	}

	/** The online page has its pay methods and its promotion image: its progress dialog, which a user can't tap past, is gone. */
	private static void loaded(final PayCardActivity pay) {
		// Waits for both the three pay methods and the promotion image's drawable before a test
		// taps anything.
		until("the online page", () -> ((ViewGroup) pay.findViewById(R.id.add_pay_way)).getChildCount() == 3
				&& ((ImageView) pay.findViewById(R.id.pay_on_line_image)).getDrawable() != null);
	}

	@Test
	public void aFailedAccountRefreshPutsItsHeaderAway() throws Exception {
		login(newMobile());
		menu();
		final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
		until("the account", () -> "0张".equals(text(account, R.id.account_coupon_count)));
		// The account route answers an empty body for this test; swap hands back the old route for
		// the finally block.
		StubServer.Route had = swap("URL_User_MyAccount", r -> "");
		try {
			final View refresh = account.findViewById(R.id.refresh_root);
			pull(refresh);
			// The header stays pulled while the request runs and is put away once the error toast
			// shows.
			assertTrue(pulled(refresh));
			until("the load error", () -> "网络连接失败，请稍后再试".equals(toast()));
			assertFalse(pulled(refresh));
		} finally {
			swap("URL_User_MyAccount", had);
		}
	}

	@Test
	public void theOnlinePageRefusesAnAmountThatIsNoNumberAndOutlivesALateAnswer() throws Exception {
		login(newMobile());
		menu();
		final PayCardActivity pay = Robolectric.buildActivity(PayCardActivity.class).setup().get();
		loaded(pay);
		((EditText) pay.findViewById(R.id.on_line_money)).setText(".");
		// A lone dot counts as no amount and gets the same toast as an empty field.
		click(pay.findViewById(R.id.pay_online_sumbit));
		assertEquals("请输入充值金额", toast());
		// No progress dialog stays up after the refusal; the step after it leaves a page before
		// its image request answers.
		assertFalse(dialog().isShowing());

		// the promotion image answers after the page was left
		answerAfter("URL_User_RechargeOnlinePic",
				() -> Robolectric.buildActivity(PayCardActivity.class).setup().pause().stop().destroy());
	}
}
