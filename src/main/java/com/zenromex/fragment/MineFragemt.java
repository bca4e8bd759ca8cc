/*
 * Runs the user's account tab: it shows the stored mobile, the balance, the coupon count and the
 * invited-friend count, and offers pull-to-refresh, links to other screens, logout and a version
 * check. Both network requests post to one shared Handler, where SUC/ERR mark account replies and
 * VERSION_SUC/VERSION_ERR mark version replies. onRefresh and the handler share isRefresh and
 * refreshDate to close the pull-down and label its last refresh time. The host must be
 * MainMenuActivity, which is cast to for the phone call and the progress dialog. A version
 * mismatch offers an update that clears caches, keeps the user info and starts a background APK
 * download service.
 */
package com.zenromex.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.activity.AboutActivity;
import com.zenromex.activity.BalanceActivity;
import com.zenromex.activity.CommonQuestionActivity;
import com.zenromex.activity.InviteFriendsActivity;
import com.zenromex.activity.MainMenuActivity;
import com.zenromex.activity.MyAddressActivity;
import com.zenromex.activity.MyCouponsActivity;
import com.zenromex.activity.PayCardActivity;
import com.zenromex.activity.R;
import com.zenromex.activity.SuguesstActivity;
import com.zenromex.activity.UserAgreementActivity;
import com.zenromex.dialog.MyDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.service.DownAPKService;
import com.zenromex.tool.cache.CacheClear;
import com.zenromex.tool.cache.DataCleanManager;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.unit.UserInfo;
import com.zenromex.unit.VersionUnit;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MineFragemt extends Fragment implements View.OnClickListener,
		PullDownScrollView.RefreshListener {
	private RelativeLayout address, guesstion, question, about, agreement,
			loginout, check_version;
	private PullDownScrollView mPullDownScrollView;
	private TextView right_text, mine_mobile, account_balance, invite_count,
			coupon_count, to_pay;
	private LinearLayout pay_detail, to_coupon, to_invite;
	private String userCode;
	private VersionUnit versionUnit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine, null);
		// refreshDate must be set before findViewById, which writes it into the pull-down's last
		// refresh label.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		findViewById(view);
		// Null when the package info cannot be read; parseJsonVersion then reports the app as
		// already up to date.
		versionUnit = getVersion();
		return view;
	}

	private void findViewById(View view) {
		address = (RelativeLayout) view.findViewById(R.id.more_bigger);
		guesstion = (RelativeLayout) view.findViewById(R.id.more_guesstion);
		question = (RelativeLayout) view.findViewById(R.id.more_question);
		about = (RelativeLayout) view.findViewById(R.id.more_about);
		agreement = (RelativeLayout) view.findViewById(R.id.more_agreement);
		loginout = (RelativeLayout) view.findViewById(R.id.more_loginout);
		mPullDownScrollView = (PullDownScrollView) view
				.findViewById(R.id.refresh_root);

		right_text = (TextView) view.findViewById(R.id.right_text);
		mine_mobile = (TextView) view.findViewById(R.id.mine_mobile);
		account_balance = (TextView) view.findViewById(R.id.mine_balance);
		invite_count = (TextView) view.findViewById(R.id.mine_frients_count);
		coupon_count = (TextView) view.findViewById(R.id.mine_coupon_count);

		to_pay = (TextView) view.findViewById(R.id.mine_to_paymnet);
		pay_detail = (LinearLayout) view.findViewById(R.id.mine_balance_deatils);
		to_coupon = (LinearLayout) view.findViewById(R.id.mine_coupon);
		to_invite = (LinearLayout) view.findViewById(R.id.mine_invite_friends);
		check_version = (RelativeLayout) view
				.findViewById(R.id.mine_check_version);

		pay_detail.setOnClickListener(this);
		to_coupon.setOnClickListener(this);
		to_invite.setOnClickListener(this);
		to_pay.setOnClickListener(this);
		right_text.setOnClickListener(this);
		userCode = UserData.getUserCode(getActivity());

		address.setOnClickListener(this);
		guesstion.setOnClickListener(this);
		question.setOnClickListener(this);
		about.setOnClickListener(this);
		agreement.setOnClickListener(this);
		loginout.setOnClickListener(this);
		check_version.setOnClickListener(this);
		// The logout entry is hidden while the stored user code is the string "NO"; the logout
		// dialog hides it directly afterwards.
		if ("NO".equals(UserData.getUserCode(getActivity()))) {
			loginout.setVisibility(View.GONE);

		} else {
			loginout.setVisibility(View.VISIBLE);
		}

		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(
				getActivity()));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate);
		mine_mobile.setText(UserData.getUserMobile(getActivity()));
		// The first account load runs with isRefresh still false, so its reply does not call
		// finishRefresh.
		loadAccountData();

	}

	/**
	 * OnClickListener回调
	 * 
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The cast requires the host to be MainMenuActivity.
		case R.id.right_text:
			((MainMenuActivity) getActivity()).tel();
			break;

		case R.id.mine_to_paymnet:
			IntentUtil.start_activity(getActivity(), PayCardActivity.class);
			break;
		case R.id.mine_balance_deatils:
			IntentUtil.start_activity(getActivity(), BalanceActivity.class);
			break;
		case R.id.mine_coupon:
			Map<String, Object> map = new HashMap<String, Object>();
			// Passes "NO" for select_coupons when the coupon screen is opened from this tab.
			map.put("select_coupons", "NO");
			IntentUtil.start_activity(getActivity(), MyCouponsActivity.class,
					map);
			break;
		case R.id.mine_invite_friends:
			IntentUtil.start_activity(getActivity(), InviteFriendsActivity.class);
			break;
		case R.id.more_bigger:
			goTobigger();
			break;
		case R.id.more_guesstion:
			goToGuesstion();
			break;
		case R.id.more_question:
			goToQuesstion();
			break;
		case R.id.more_about:
			goToAboutUs();
			break;
		case R.id.more_agreement:
			goToAgreement();
			break;
		case R.id.mine_check_version:

			loadVersionData();
			break;
		case R.id.more_loginout:
			getOutUserData();
			break;

		default:
			break;
		}

	}

	/**
	 * 退出登录
	 */
	private void getOutUserData() {
		// The dialog layout must provide the title, messgae, left_btn and right_btn ids; they are
		// looked up after show.
		final MyDialog dialog = new MyDialog(getActivity());
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText("提示");
		TextView messgae = (TextView) dialog.findViewById(R.id.messgae);
		messgae.setText("确定要退去登录吗？");
		TextView left_btn = (TextView) dialog.findViewById(R.id.left_btn);
		left_btn.setText("确定");
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the login and hides the logout entry; the balance and counts already on
				// screen are not reloaded.
				UserData.clearLogin(getActivity());
				loginout.setVisibility(View.GONE);
				dialog.dismiss();
				MyToast.showToast(getActivity(), "已退出");
			}
		});
		TextView right_btn = (TextView) dialog.findViewById(R.id.right_btn);
		right_btn.setText("取消");
		right_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
	}

	/** 跳到地址 */
	private void goTobigger() {
		IntentUtil.start_activity(getActivity(), MyAddressActivity.class);
	}

	/** 跳到建议 */
	private void goToGuesstion() {
		IntentUtil.start_activity(getActivity(), SuguesstActivity.class);
	}

	/** 跳到问题列表 */
	private void goToQuesstion() {
		IntentUtil.start_activity(getActivity(), CommonQuestionActivity.class);
	}

	/** 跳到关于我们 */
	private void goToAboutUs() {
		IntentUtil.start_activity(getActivity(), AboutActivity.class);
	}

	private void goToAgreement() {
		IntentUtil.start_activity(getActivity(), UserAgreementActivity.class);
	}

	/**
	 * The four codes share one handler, so they must all differ: account replies use 0 and 99,
	 * version replies use 1 and 98.
	 */
	private final int SUC = 0;
	private final int ERR = 99;
	private final int VERSION_SUC = 1;
	private final int VERSION_ERR = 98;
	/**
	 * The download address is read from the system property zenromex.apk, with a built-in default
	 * when the property is unset.
	 */
	private final String APK_URL = System.getProperty("zenromex.apk", "http://downloads.example/download/app.apk");

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that comes after the tab was left has no screen to go to.
			if (getActivity() == null) return;
			switch (msg.what) {
			case SUC:
				// finishRefresh shows the previous time before refreshDate is advanced. For
				// example, a pull at 10:05 after a load at 10:00 shows 10:00 and stores 10:05 for
				// the next pull.
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: "
							+ refreshDate);
				}
				refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				josnParse(msg.obj + "");
				break;
			case ERR:
				// A failed load leaves refreshDate unchanged, so the next label still shows the
				// last successful time.
				MyToast.showToast(getActivity(), R.string.load_err);
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: "
							+ refreshDate);
				}
				break;
			case VERSION_SUC:
				((MainMenuActivity) getActivity()).pdDismiss();
				parseJsonVersion(msg.obj + "");
				break;
			case VERSION_ERR:
				((MainMenuActivity) getActivity()).pdDismiss();
				MyToast.showToast(getActivity(), "获取数据失败");
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Expects IsSuccess as the string "true" and ReturnObject as a nested JSON text of account
	 * fields; otherwise it shows ReturnString. Parse errors are only printed, and the fields keep
	 * their old text.
	 */
	private void josnParse(String json) {
		try {
			JSONObject jb = new JSONObject(json);
			if ("true".equals(jb.getString("IsSuccess"))) {
				Map<String, Object> map = JsonUtils.getDataMap(jb
						.getString("ReturnObject"));
				account_balance.setText("￥" + map.get("AvailableBalance"));
				coupon_count.setText(map.get("CouponCount") + "张");
				invite_count.setText(map.get("UserCount") + "人");
			} else {
				MyToast.showToast(getActivity(), jb.getString("ReturnString"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取版本
	 * 
	 * @return 版本信息，获取失败时为null
	 */
	private VersionUnit getVersion() {
		VersionUnit version = null;
		try {
			version = new VersionUnit();
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			version.setVersionCode(info.versionCode + "");
			version.setVersionName(info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
			version = null;
		}
		return version;
	}

	/**
	 * 获取版本数据
	 */
	private void loadVersionData() {
		((MainMenuActivity) getActivity()).pdShowing();
		// The version URL is the server address followed by "selCommon/Version/ANDROID".
		AsyncTaskUnit
				.getStringFormService(
						handler,
						UserData.getIp(getActivity()) + "selCommon/Version/"
								+ "ANDROID", VERSION_SUC, VERSION_ERR);
	}

	/**
	 * 解析json
	 * 
	 * @param result
	 */
	private void parseJsonVersion(String result) {
		try {
			JSONObject jb = new JSONObject(result);
			if ("true".equals(jb.getString("IsSuccess"))) {
				JSONObject latest = new JSONObject(jb.getString("ReturnObject"));
				// The codes are compared as strings for equality, not order, so any difference
				// counts as a new version. For example, installed "12" against "13" opens the
				// update dialog, while "13" against "13" shows the up-to-date toast.
				if ((versionUnit != null)
						&& !versionUnit.getVersionCode().equals(
								latest.getString("VerNumber"))) {// 有新版本
					// The download progress dialog is only built here, not shown.
					initProgressDialog();
					updateAPP(latest.getString("UpdateContent"));
				} else {
					MyToast.showToast(getActivity(), "已经是最新的");
				}

			} else {
				MyToast.showToast(getActivity(), "获取数据失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** 更新APP */
	private void updateAPP(String msg) {
		dialog = new MyDialog(getActivity());
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setText("有新的版本了，赶快去升级吧!");
		TextView messgae = (TextView) dialog.findViewById(R.id.messgae);
		messgae.setText("更新如下：" + msg);
		TextView left_btn = (TextView) dialog.findViewById(R.id.left_btn);
		left_btn.setText("立即更新");
		left_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user info is read before the cache wipes and saved again afterwards, so the
				// login survives the cleanup. The old APK is then deleted, the file path is stored
				// for installApk, and DownAPKService starts with apk_url.
				dialog.dismiss();
				UserInfo userInfo = UserData.getUserInfo(getActivity());
				CacheClear.cache_file();
				CacheClear.cleanApplicationData(getActivity());
				DataCleanManager.cleanApplicationData(getActivity());
				UserData.saveData(getActivity(), userInfo);
				deleteFiles(new File("/sdcard/msds/msdsWashing.apk"));
				file = new File("/sdcard/msds/msdsWashing.apk");
				Intent intent = new Intent(getActivity(), DownAPKService.class);
				intent.putExtra("apk_url", APK_URL);
				getActivity().startService(intent);
				MyToast.showToast(getActivity(), "正在后台进行下载，稍后会自动安装");
			}
		});
		TextView right_btn = (TextView) dialog.findViewById(R.id.right_btn);
		right_btn.setText("下次再说");
		right_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
	}

	private ProgressDialog mProgressDialog;
	private MyDialog dialog;

	/**
	 * 初始化下载进度
	 */
	private void initProgressDialog() {
		// The dialog cannot be cancelled with Back and uses a horizontal bar.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);// 设置是否可以通过点击Back键取消
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的形式为水平
		mProgressDialog.setMessage("正在下载");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses the progress dialog if one was built, so it is not left showing after the
		// fragment is destroyed.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		file = null;
	}

	private File file;

	/**
	 * Opens the stored file with the package-archive MIME type and finishes the host; the file
	 * field must already be set by the update click.
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		getActivity().finish();
	}

	private boolean isRefresh = false;

	private void deleteAllFile() {
		// Targets the "msdswash" directory on external storage.
		String savePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "msdswash";
		deleteFiles(new File(savePath));
	}

	/**
	 * Recurses depth first: each child is emptied and then deleted, but a directory passed at the
	 * top level keeps itself and only loses its contents. A plain file is deleted directly.
	 */
	private void deleteFiles(File oldPath) {
		if (oldPath.isDirectory()) {
			File[] files = oldPath.listFiles();
			for (File file : files) {
				deleteFiles(file);
				file.delete();
			}
		} else {
			oldPath.delete();
		}
	}

	/** 加载余额数据 */
	private void loadAccountData() {
		// Read again each time: after a logout the code kept from the start is no longer the user's.
		userCode = UserData.getUserCode(getActivity());
		String url = UserData.getIp(getActivity())
				+ HttpUrlUnit.getInstance(getActivity()).my_ACCOUNT + userCode;

		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}

	/** 最后一次刷新时间 */
	private String refreshDate = "";

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Marks the load as a pull so the handler ends the pull-down animation when the reply
		// arrives.
		isRefresh = true;
		loadAccountData();
	}
}
