/*
 * Broadcast receiver that joins every PDU of an incoming SMS into one body and passes it to a
 * single listener slot. A message that arrives before the listener is set is dropped.
 */
package com.zenromex.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * 收短信广播（android.provider.Telephony.SMS_RECEIVED，LoginActivity 运行时注册）：
 * 把短信正文交给 LoginActivity 设置的监听，由它截取验证码。
 */
public class SMSReceiver extends BroadcastReceiver {

	public interface MessageListener {
		public void onReceived(String message);
	}

	private MessageListener messageListener;

	public void setOnReceivedMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		String format = intent.getStringExtra("format");
		StringBuilder body = new StringBuilder();
		// A long SMS arrives as several PDUs, so the parts are appended in order to rebuild the
		// full text.
		for (Object pdu : pdus) {
			// "format"（3gpp / 3gpp2）随广播给出；没有时按话机制式猜。
			SmsMessage sms = format == null ? SmsMessage.createFromPdu((byte[]) pdu)
					: SmsMessage.createFromPdu((byte[]) pdu, format);
			body.append(sms.getMessageBody());
		}
		// 获取验证码成功前监听还没设置，此时的短信不处理。
		if (messageListener != null) {
			messageListener.onReceived(body.toString());
		}
	}
}
