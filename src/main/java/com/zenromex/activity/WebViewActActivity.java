/*
 * Shows a web page in a WebView and lets the page call back into the app. setViewAttribute takes
 * the title and page URL from the Intent, appends the user code and an upper-case MD5 signature,
 * and loads the result. Links on the same host stay in the view, and links to other hosts go to an
 * external app. Pages get a "demo" bridge whose calls are posted to the main thread, either to
 * show the WeiXin share dialog or to open a screen listed in PAGE_SCREENS.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.SendOnWeiXinDialog;
import com.zenromex.tool.encryption.MD5;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.unit.ShareWeiXin;
import com.zenromex.unit.UserData;
import com.zenromex.view.ProgressWebView;

import java.util.Arrays;
import java.util.List;

public class WebViewActActivity extends BaseActivity {
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.webview)
	private ProgressWebView webView;

	/**
	 * It is created on the main thread, so posted Runnables run there; the bridge methods use it
	 * because WebView calls them on a separate thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Both defaults are replaced by the Intent extras "Title" and "PageUrl";
	 * shouldOverrideUrlLoading later reads url to decide which host counts as the same site.
	 */
	private String activityTitle = "净净洗衣", url = System.getProperty("zenromex.page.recharge", "http://203.0.113.10:91/article/RechargeAD.htm");
	private SendOnWeiXinDialog wDialog;
	private Button canel_w_dialog;
	private LinearLayout weixin_friends, weixin;
	/** 网页可以打开的界面：应用菜单里不带数据就能打开的那些 */
	private static final List<String> PAGE_SCREENS = Arrays.asList(PayCardActivity.class.getName(),
			BalanceActivity.class.getName(), InviteFriendsActivity.class.getName(), MyAddressActivity.class.getName(),
			CommonQuestionActivity.class.getName(), SuguesstActivity.class.getName(), MessageActivity.class.getName(),
			PieceActivity.class.getName(), ServiceRuleActivity.class.getName(), ServiceValanceActivity.class.getName(),
			AboutActivity.class.getName(), UserAgreementActivity.class.getName());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);
		ViewUtils.inject(WebViewActActivity.this);
		setViewAttribute();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setViewAttribute() {
		back_text.setBackgroundResource(R.drawable.btn_back);
		back_text.setBackgroundResource(R.drawable.btn_back);
		activityTitle = getIntent().getStringExtra("Title");
		url = getIntent().getStringExtra("PageUrl");
		// The signature is the MD5 of "typeID=2&userCode=<code>&key=<fixed key>", and only
		// userCode and the upper-cased sign are added to the URL. Because they start with "&",
		// PageUrl must already hold a query string.
		String key = "typeID=2&userCode=" + UserData.getUserCode(this)
				+ "&key="
				+ "YOUR_SIGN_KEY";
		String sign = MD5.digest(key);
		url += "&userCode=" + UserData.getUserCode(this) + "&sign="
				+ sign.toUpperCase();
		title.setText(activityTitle);
		
		webView.getSettings().setJavaScriptEnabled(true); // 支持js
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// 支持缩放
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setSaveEnabled(false);
		webView.loadData("", "text/html", null);
			// 加载需要显示的网页
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * 同一站点的网页留在本界面（带js接口），其他网页交给系统浏览器
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String host = Uri.parse(url).getHost();
				// The parameter url shadows the field, hence WebViewActActivity.this.url. A URL
				// without a host, such as a mailto link, gets null here and goes to the else
				// branch.
				if (host != null && host.equals(Uri.parse(WebViewActActivity.this.url).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						// When no app can handle the URL, the ActivityNotFoundException is only
						// printed and the tap does nothing.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				// Both branches return true, so the WebView never loads the URL by itself;
				// same-host pages are loaded through view.loadUrl instead.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
			}

			/**
			 * 加载错误的时候调用
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(WebViewActActivity.this,
						"加载失败" + " " + description, Toast.LENGTH_SHORT).show();
			}
		});

		webView.setWebChromeClient(new MyWebChromeClient());
			// 注入JS到页面中
		webView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
	}

	/**
	 * Cancels whichever dialog showSendWeiXinDialog created last, because wDialog is read at click
	 * time.
	 */
	private View.OnClickListener wDialogCanle = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			wDialog.cancel();
		}
	};

	final class MyWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// The alert is confirmed at once and true is returned, so a page's alert() returns
			// without any dialog being shown.
			result.confirm();
			return true;
		}
	}

	final class DemoJavaScriptInterface {
		@JavascriptInterface
		public void jsMethod(final String title, final String extra,
				final String shareUrl) {
			// title and shareUrl are handed to showSendWeiXinDialog on the main thread, with
			// shareUrl as the first argument.
			mHandler.post(new Runnable() {
				public void run() {
					showSendWeiXinDialog(shareUrl, title);
				}
			});
		}

		/**
		 * jsMethod(className) className : 需要跳转的activity类名，只限PAGE_SCREENS里的界面
		 * 
		 * @param className
		 */
		@JavascriptInterface
		public void jsMethod(final String className) {
			mHandler.post(new Runnable() {
				public void run() {
					try {
						// A page may only name classes in PAGE_SCREENS; any other name returns
						// before Class.forName, so no other class is loaded or started.
						if (!PAGE_SCREENS.contains(className)) return;
						Class<?> calss = Class.forName(className);
						IntentUtil.start_activity(WebViewActActivity.this,
								calss);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 显示分享到微信的对话框
	 * 
	 * @param weixinUrl
	 * @param shareTitle
	 */
	private void showSendWeiXinDialog(String weixinUrl, String shareTitle) {
		// A new dialog is built on each call, and its views are looked up after show(), once the
		// dialog's layout is in place.
		wDialog = new SendOnWeiXinDialog(WebViewActActivity.this);
		wDialog.show();
		canel_w_dialog = (Button) wDialog.findViewById(R.id.month_dialog_cancel);
		weixin_friends = (LinearLayout) wDialog.findViewById(R.id.send_to_friend);
		weixin = (LinearLayout) wDialog.findViewById(R.id.send_to_weixin);
		canel_w_dialog.setOnClickListener(wDialogCanle);
		// The send_to_friend view passes false as isFriend and the send_to_weixin view passes
		// true.
		setWeiXinOnClickListener(weixin_friends, weixinUrl, shareTitle, false);
		setWeiXinOnClickListener(weixin, weixinUrl, shareTitle, true);
	}

	private void setWeiXinOnClickListener(LinearLayout wexin,
			final String weixinUrl, final String shareTitle,
			final boolean isFriend) {
		wexin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Errors from sharing are only printed, and the dialog is not dismissed here.
				try {
					ShareWeiXin.sendMsgWeiXin(WebViewActActivity.this,
							weixinUrl, shareTitle, " ", R.drawable.weixin_ic,
							isFriend);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@OnClick(R.id.back_text)
	public void back(View v) {
		this.finish();
	}
}
