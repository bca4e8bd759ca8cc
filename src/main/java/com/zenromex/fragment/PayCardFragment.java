/*
 * Redeems a prepaid card password against the stored user code. The submit button reads the
 * password and rejects empty input with a toast. Otherwise it shows the host activity's progress
 * dialog and posts the AES-encrypted UserCode and CardPwd. The handler gets PAY_SUC or PAY_ERR,
 * dismisses the dialog, and then shows a single-button dialog with the credited amount, the
 * server's message or a load-error toast. The host activity must be a PayCardActivity.
 */
package com.zenromex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenromex.activity.PayCardActivity;
import com.zenromex.activity.R;
import com.zenromex.dialog.MyDialog;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;

import org.json.JSONObject;

public class PayCardFragment extends Fragment {
	private EditText input_psw;
	private Button sunmbit;

	private String userCode;

	/**
	 * What values the HTTP helper sends to handler; they must stay distinct.
	 */
	private final int PAY_SUC = 0;

	private final int PAY_ERR = 99;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pay_card_fragment, null);
		userCode = UserData.getUserCode(getActivity());
		findViewById(view);
		return view;
	}

	private void findViewById(View v) {
		input_psw = (EditText) v.findViewById(R.id.card_psw);
		sunmbit = (Button) v.findViewById(R.id.card_money_sumbit);
		sunmbit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sumbitPay();
			}
		});
	}

	private void showToast(String msg) {
		MyToast.showToast(getActivity(), msg);
	}

	/**
	 * The URL is built before validation, but the request is sent only when checkChar accepts the
	 * password.
	 */
	private void sumbitPay() {
		String psw = input_psw.getText().toString();
		String url =
				UserData.getIp(getActivity())
						+ HttpUrlUnit.getInstance(getActivity()).pay_CARD;
		if (checkChar(psw)) {
			((PayCardActivity) getActivity()).pdShowing();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("UserCode", AES.Encrypt(userCode));
				jsonObject.put("CardPwd", AES.Encrypt(psw));
				HttpUtils.doPostByThread(url, PAY_SUC, PAY_ERR, handler,
						jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only emptiness is checked, so a password of spaces is still sent.
	 */
	private boolean checkChar(String psw) {
		if (psw == null || psw.length() < 1) {
			showToast("请输入充值卡密码");
			return false;
		}
		return true;
	}

	/**
	 * Both branches dismiss the progress dialog before anything else.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PAY_SUC:
				((PayCardActivity) getActivity()).pdDismiss();
				try {
					JSONObject jb = new JSONObject(msg.obj + "");
					// ReturnString holds the credited amount on success and the failure message
					// otherwise.
					if ("true".equals(jb.getString("IsSuccess"))) {
						final MyDialog myDialog = new MyDialog(getActivity());
						myDialog.show();
						TextView title = (TextView) myDialog
								.findViewById(R.id.title);
						title.setText("提示");
						TextView messgae = (TextView) myDialog
								.findViewById(R.id.messgae);
						messgae.setText("充值卡充值成功，充值金额："
								+ jb.getString("ReturnString") + "元");

						TextView left_btn = (TextView) myDialog
								.findViewById(R.id.left_btn);
						TextView line = (TextView) myDialog
								.findViewById(R.id.my_dialog_line);
						// Single-button dialog: the left button and its divider line are hidden.
						left_btn.setVisibility(View.GONE);
						line.setVisibility(View.GONE);

						TextView right_btn = (TextView) myDialog
								.findViewById(R.id.right_btn);
						right_btn.setText("知道了");
						right_btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								myDialog.dismiss();
								// Emptying the field after the dialog is acknowledged leaves it
								// blank for the next card.
								input_psw.setText("");
							}
						});
					} else {
						MyToast.showToast(getActivity(),
								jb.getString("ReturnString"));
					}
				} catch (Exception e) {
					// malformed response is ignored
				}
				break;
			case PAY_ERR:
				((PayCardActivity) getActivity()).pdDismiss();
				MyToast.showToast(getActivity(), R.string.load_err);
				break;
			}
		}
	};

}
