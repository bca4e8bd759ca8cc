/*
 * Walks the Mine tab's other screens and the home tab's messages. These include feedback, common
 * questions and their answers, paged notices and their links, the version check with the APK
 * download, static and banner web pages, and invite sharing. Most tests enter through mine(),
 * which logs in and opens the Mine tab. Results are then checked against the stub server's store,
 * or against Robolectric's records of loaded URLs and started intents, and against the requests
 * collected in WXAPIFactory.SENT. Tests that change a server route or the offered version put the
 * old one back in finally, because later tests share the server.
 */
package com.zenromex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenromex.dialog.MyDialog;
import com.zenromex.fragment.HomeFragment;
import com.zenromex.fragment.MineFragemt;
import com.zenromex.service.DownAPKService;
import com.zenromex.tool.AppDirConstants;
import com.zenromex.server.StubServer;
import com.zenromex.unit.UserData;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Invite friends, feedback, common questions, messages, web pages and the update check. */
public class MoreScreensTest extends AppTest {

	/** Logs in, starts the app and opens the Mine tab. */
	private static View mine(String mobile) throws Exception {
		login(mobile);
		final MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.about_tab));
		until("the Mine tab", () -> shown(menu) instanceof MineFragemt && shown(menu).getView() != null);
		return shown(menu).getView();
	}

	/**
	 * Returns the URL the screen's web view was last told to load, as Robolectric's shadow
	 * recorded it.
	 */
	private static String loadedUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void feedbackIsStoredOnTheServer() throws Exception {
		String mobile = newMobile();
		click(mine(mobile).findViewById(R.id.more_guesstion));
		SuguesstActivity form = next(SuguesstActivity.class);
		// The form is prefilled with the logged-in user's mobile.
		assertEquals(mobile, text(form, R.id.input_mobile));
		((EditText) form.findViewById(R.id.input_sugesst)).setText("取件很准时，希望多开几个城市");
		click(form.findViewById(R.id.sumbit_suguesst));

		SuggestResultActivity result = next(SuggestResultActivity.class);
		assertEquals("提交成功", text(result, R.id.title_text));
		assertTrue(form.isFinishing());
		// The newest feedback is the last entry in the list. It must carry the user's code, the
		// mobile and the typed text.
		JSONObject kept = server().store.feedbacks.get(server.store.feedbacks.size() - 1);
		assertEquals(server.store.userByMobile(mobile).getString("UserCode"), kept.getString("UserCode"));
		assertEquals(mobile, kept.getString("Mobile"));
		assertEquals("取件很准时，希望多开几个城市", kept.getString("Info"));
	}

	@Test
	public void feedbackChecksItsInputAndTheLogin() throws Exception {
		// The count before the test is kept so the end can prove that no feedback was added.
		int before = server().store.feedbacks.size();
		SuguesstActivity form = Robolectric.buildActivity(SuguesstActivity.class).setup().get();
		EditText info = (EditText) form.findViewById(R.id.input_sugesst);
		EditText mobile = (EditText) form.findViewById(R.id.input_mobile);
		// With nobody logged in, the mobile box starts empty.
		assertEquals("", mobile.getText().toString());

		mobile.setText(newMobile());
		// An empty feedback text is refused first, even when the mobile is valid.
		click(form.findViewById(R.id.sumbit_suguesst));
		assertEquals("请您输入您的宝贵意见", toast());

		info.setText("很好");
		// "1380000" has only seven digits, so it is refused as a wrong mobile.
		mobile.setText("1380000");
		click(form.findViewById(R.id.sumbit_suguesst));
		assertEquals("您输入的手机号码有误", toast());

		// valid input but nobody logged in: the login screen, the form stays
		mobile.setText(newMobile());
		click(form.findViewById(R.id.sumbit_suguesst));
		next(LoginActivity.class);
		assertFalse(form.isFinishing());
		assertEquals(before, server.store.feedbacks.size());
	}

	@Test
	public void aQuestionsAnswerIsShown() throws Exception {
		click(mine(newMobile()).findViewById(R.id.more_question));
		CommonQuestionActivity questions = next(CommonQuestionActivity.class);
		final ListView list = (ListView) questions.findViewById(R.id.my_question_list);
		// Four questions are expected. The progress bar must be gone once they load.
		until("the questions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals(View.GONE, questions.findViewById(R.id.item_progressBar).getVisibility());
		assertTrue(texts(list).contains("包月洗包含哪些服务？"));

		// The row at position 1 is clicked, which must be the question about the package, as the
		// next assert checks.
		list.performItemClick(list.getChildAt(1), 1, 1);
		final AnswerActivity answer = next(AnswerActivity.class);
		assertEquals("包月洗包含哪些服务？", text(answer, R.id.answer_question));
		until("the answer", () -> text(answer, R.id.answer_text).length() > 0);
		assertEquals("包月洗一个月内可召唤6次上门取送，\n每次件数不限。\n未用完的次数可转赠好友。", text(answer, R.id.answer_text));

		// a question the server has no answer for: its message takes the answer's place
		final AnswerActivity unknown = Robolectric.buildActivity(AnswerActivity.class,
				new Intent().putExtra("Id", "99").putExtra("Question", "？")).setup().get();
		until("the server's message", () -> text(unknown, R.id.answer_text).length() > 0);
		assertEquals("暂无该问题的解答", text(unknown, R.id.answer_text));
	}

	@Test
	public void messagesLoadASecondPageAndOpenTheirLinks() throws Exception {
		MainMenuActivity menu = menu();
		// isHasMsg is static and set by hand here. Opening the messages must clear it.
		HomeFragment.isHasMsg = true;
		click(shown(menu).getView().findViewById(R.id.right_text));
		MessageActivity messages = next(MessageActivity.class);
		assertFalse(HomeFragment.isHasMsg);
		final ListView list = (ListView) messages.findViewById(R.id.message_list);
		// The adapter also counts the list's header and footer views, so both page counts add
		// them: 10 rows first, then 15.
		final int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
		until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + extra);

		// A click on the footer loads the second page of 5 rows. The footer must then say there is
		// no more data.
		click(list.findViewById(R.id.xlistview_footer_content));
		until("the second page", () -> list.getAdapter().getCount() == 15 + extra);
		assertEquals("没有更多数据了", text(messages, R.id.xlistview_footer_hint_textview));
		// The item at the header count plus 14 is the fifteenth notice, the last one on the second
		// page.
		assertEquals("系统通知15", ((Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount() + 14)).get("MsgTitle"));

		// the first notice links to a server page, the second to a screen of the app, the rest to nothing
		list.setSelection(0);
		until("the first rows", () -> row(list, "系统通知3") != null);
		click(row(list, "充值有礼").findViewById(R.id.message_next));
		WebViewStaticActivity page = next(WebViewStaticActivity.class);
		assertEquals(server.base() + "page/notice1", loadedUrl(page));
		assertEquals("充值有礼", text(page, R.id.title_text));
		click(row(list, "常见问题更新").findViewById(R.id.message_next));
		next(CommonQuestionActivity.class);
		assertEquals(View.GONE, row(list, "系统通知3").findViewById(R.id.message_next).getVisibility());
	}

	/** The shown message row with this title, or null. */
	private static View row(ListView list, String title) {
		// Only the laid-out children are scanned, so a row that is scrolled out of view gives
		// null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.message_title);
			if (t != null && title.equals(t.getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void aNewerVersionOffersTheServersPackageAndTheSameVersionIsLatest() throws Exception {
		String mobile = newMobile();
		View mine = mine(mobile);
		// The offered version is saved and put back in finally, because the store is shared with
		// the later tests.
		int offered = server().store.versionCode;
		try {
			// A version one above the current one must open the update dialog with the server's
			// update text.
			server.store.versionCode = offered + 1;
			server.store.updateContent = "修复已知问题";
			click(mine.findViewById(R.id.mine_check_version));
			until("the update dialog", () -> dialog() instanceof MyDialog && dialog().isShowing());
			assertEquals("有新的版本了，赶快去升级吧!", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
			assertEquals("更新如下：修复已知问题", ((TextView) dialog().findViewById(R.id.messgae)).getText().toString());
			click(dialog().findViewById(R.id.left_btn));
			assertEquals("正在后台进行下载，稍后会自动安装", toast());
			// Starting the download must keep the stored login.
			assertEquals(mobile, UserData.getUserMobile(RuntimeEnvironment.getApplication()));

			Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertEquals(DownAPKService.class.getName(), download.getComponent().getClassName());
			assertEquals(server.base() + "download/app.apk", download.getStringExtra("apk_url"));
			// The download service is run by hand with the very intent the app started, so the URL
			// it downloads is the one checked above.
			Robolectric.buildService(DownAPKService.class, download).create().startCommand(0, 1);
			final File apk = new File(AppDirConstants.DOWNLOAD_DIR + "msdsWashing.apk");
			final Intent[] install = new Intent[1];
			until("the package to be downloaded", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity()) != null);
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The downloaded file must start with "PK", the zip signature every APK has.
			assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("PK"));

			// With the same version code, the check must only report that the app is up to date.
			server.store.versionCode = offered;
			click(mine.findViewById(R.id.mine_check_version));
			until("the answer", () -> "已经是最新的".equals(toast()));
		} finally {
			server.store.versionCode = offered;
		}
	}

	@Test
	public void webPagesLoadTheServersPages() throws Exception {
		String base = server().base();
		String userCode = login(newMobile());
		// mine() logs in again with the mobile that login() just stored.
		View mine = mine(UserData.getUserMobile(RuntimeEnvironment.getApplication()));
		click(mine.findViewById(R.id.more_about));
		assertEquals(base + "page/about", loadedUrl(next(AboutActivity.class)));
		click(mine.findViewById(R.id.more_agreement));
		assertEquals(base + "page/agreement", loadedUrl(next(UserAgreementActivity.class)));
		assertEquals(base + "page/rule", loadedUrl(Robolectric.buildActivity(ServiceRuleActivity.class).setup().get()));
		assertEquals(base + "page/performance",
				loadedUrl(Robolectric.buildActivity(ServiceValanceActivity.class).setup().get()));
		assertEquals(base + "page/bigger", loadedUrl(Robolectric.buildActivity(MyBiggertActivity.class).setup().get()));

		// a banner that needs login: its page with the user's code and the signature
		Intent banner = new Intent().putExtra("Title", "充值有礼").putExtra("PageUrl", base + "page/gift?typeID=2");
		WebViewActActivity act = Robolectric.buildActivity(WebViewActActivity.class, banner).setup().get();
		// The signature is the MD5 of "typeID=2&userCode=<code>&key=<key>". It is written as 32
		// hex digits, zero-padded by %032x and then upper-cased. The app must append userCode and
		// sign in this order after the banner's own query.
		String sign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(("typeID=2&userCode=" + userCode + "&key=YOUR_SIGN_KEY").getBytes("UTF-8")))).toUpperCase();
		assertEquals(base + "page/gift?typeID=2&userCode=" + userCode + "&sign=" + sign, loadedUrl(act));
		// the page's script opens a screen of the app through the "demo" bridge
		Object demo = shadowOf((WebView) act.findViewById(R.id.webview)).getJavascriptInterface("demo");
		demo.getClass().getMethod("jsMethod", String.class).invoke(demo, CommonQuestionActivity.class.getName());
		next(CommonQuestionActivity.class);
	}

	@Test
	public void inviteFriendsSharesTheUsersLinkAndShowsTheRules() throws Exception {
		String mobile = newMobile();
		click(mine(mobile).findViewById(R.id.mine_invite_friends));
		InviteFriendsActivity invite = next(InviteFriendsActivity.class);
		assertEquals("奖励将转入示例应用账户 " + mobile, text(invite, R.id.user_coude_mobile));

		// SENT is shared across tests, so only the entries added after the saved size are read.
		int sent = WXAPIFactory.SENT.size();
		click(invite.findViewById(R.id.invite_friends));
		assertEquals(sent + 1, WXAPIFactory.SENT.size());
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.SENT.get(sent);
		// invite_friends shares to the timeline and invite_friend to a chat session. The first
		// request carries the user's share link and the title checked below.
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		click(invite.findViewById(R.id.invite_friend));
		assertEquals(sent + 2, WXAPIFactory.SENT.size());
		assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.SENT.get(sent + 1)).scene);
		assertEquals("http://share.example/act2015/redenvelope/default.aspx?usercode="
				+ UserData.getUserCode(invite), ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("衣服一键搞定！我们在用示例应用，送红包邀你一起来~", req.message.title);

		click(invite.findViewById(R.id.invite_rule));
		final ListView rules = (ListView) dialog().findViewById(R.id.invite_rule_lv);
		// The rules dialog lists four rules, and its cancel button closes it.
		assertEquals(4, rules.getAdapter().getCount());
		click(dialog().findViewById(R.id.invite_rule_cancel));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void theBannerPageKeepsItsOwnSiteAndOpensOnlyTheMenusScreens() throws Exception {
		String base = server().base();
		login(newMobile());
		Intent banner = new Intent().putExtra("Title", "充值有礼").putExtra("PageUrl", base + "page/gift?typeID=2");
		WebViewActActivity act = Robolectric.buildActivity(WebViewActActivity.class, banner).setup().get();
		// Calling the client's shouldOverrideUrlLoading directly tests the link handling without a
		// real page load.
		WebView web = (WebView) act.findViewById(R.id.webview);
		// a link on the same site opens inside, one to another site in the browser
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "page/rule");
		assertEquals(base + "page/rule", loadedUrl(act));
		// A link to another site leaves the web view's URL unchanged and opens an ACTION_VIEW
		// intent instead.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/a.htm");
		assertEquals(base + "page/rule", loadedUrl(act));
		Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://elsewhere.example/a.htm", out.getDataString());
		// the bridge opens no screen from inside a flow
		Object demo = shadowOf(web).getJavascriptInterface("demo");
		// PayOrderResultActivity is not one of the menu's screens. Even after the looper runs, the
		// bridge must start no activity.
		demo.getClass().getMethod("jsMethod", String.class).invoke(demo, PayOrderResultActivity.class.getName());
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void failedMessageLoadsStopTheirIndicatorsAndKeepThePage() throws Exception {
		login(newMobile());
		launch();
		// The notice route answers with an empty body, so the first load fails. The old route is
		// kept for finally.
		StubServer.Route notices = swap("URL_Common_NoticeMsgList", r -> "");
		try {
			final MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
			until("the load error", () -> "网络连接失败，请稍后再试".equals(toast()));
			assertEquals(View.GONE, messages.findViewById(R.id.item_progressBar).getVisibility());
			final ListView list = (ListView) messages.findViewById(R.id.message_list);
			// Pulling starts a refresh that shows the loading hint. The hint must return to the
			// pull prompt once the failure is handled.
			pull(list);
			assertEquals("正在加载...", text(messages, R.id.xlistview_header_hint_textview));
			until("the refresh to stop", () -> "下拉刷新".equals(text(messages, R.id.xlistview_header_hint_textview)));

			// With the working route back, the same list must now load its first page of 10 rows.
			swap("URL_Common_NoticeMsgList", notices);
			pull(list);
			final int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
			until("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 10 + extra);

			// A failed load-more must reset the footer to its "more" prompt. A further click must
			// then still load the second page.
			swap("URL_Common_NoticeMsgList", r -> "");
			click(list.findViewById(R.id.xlistview_footer_content));
			until("the load-more to stop", () -> "查看更多".equals(text(messages, R.id.xlistview_footer_hint_textview)));
			swap("URL_Common_NoticeMsgList", notices);
			click(list.findViewById(R.id.xlistview_footer_content));
			until("the second page", () -> list.getAdapter().getCount() == 15 + extra);
		} finally {
			// The working route is restored even when a step above fails.
			swap("URL_Common_NoticeMsgList", notices);
		}
	}

	@Test
	public void theMineTabEndsAFailedRefreshAndLoadsNoAccountAfterLogout() throws Exception {
		String uc = login(newMobile());
		final MainMenuActivity menu = menu();
		click(menu.findViewById(R.id.about_tab));
		until("the Mine tab", () -> shown(menu) instanceof MineFragemt && shown(menu).getView() != null);
		final View mine = shown(menu).getView(), pull = mine.findViewById(R.id.refresh_root);
		final TextView balance = (TextView) mine.findViewById(R.id.mine_balance);
		// The balance must have loaded before the route is changed, so the later checks compare
		// against a settled screen.
		until("the balance", () -> balance.getText().toString().startsWith("￥"));
		String path = StubServer.pathOf("URL_User_MyAccount");
		final StubServer.Route account = routeOf("URL_User_MyAccount");
		final CountDownLatch gate = new CountDownLatch(1);
		try {
			// With an empty account answer, the pull must start a refresh. The refresh must end
			// with the network error and the header closed.
			server().route(path, r -> "");
			pull(pull);
			assertTrue(pulled(pull));
			until("the failed refresh to end", () -> "网络连接失败，请稍后再试".equals(toast()) && !pulled(pull));

			// after logout a refresh asks for nobody's account
			server().route(path, account);
			click(mine.findViewById(R.id.more_loginout));
			click(dialog().findViewById(R.id.left_btn));
			// The balance is raised to 99 only after logout. A refresh must be refused with the
			// login toast and must not show that amount.
			server().store.users.get(uc).put("Balance", 99.0);
			pull(pull);
			until("the refusal", () -> "请先登录".equals(toast()));
			assertFalse(balance.getText().toString().contains("99"));

			// a failed refresh that comes after the user moved to the home tab
			server().route(path, r -> {
				// The reply is held for up to 10 seconds, until the gate opens. That makes the
				// failed refresh arrive after the user has moved to the home tab, and settle()
				// lets it be handled there.
				gate.await(10, TimeUnit.SECONDS);
				return "";
			});
			pull(pull);
			click(menu.findViewById(R.id.home_tab));
			until("the home tab", () -> shown(menu) instanceof HomeFragment);
			gate.countDown();
			settle();
		} finally {
			// Opening the gate again in finally releases a reply that is still waiting if an
			// earlier step failed.
			gate.countDown();
			server().route(path, account);
		}
	}
}
