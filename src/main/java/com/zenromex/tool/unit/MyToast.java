/*
 * Shows short or long toasts; the int overload takes a string resource ID. Calls must come from a
 * thread with a Looper, usually the main thread.
 */
package com.zenromex.tool.unit;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	public static void showToast(Context context, int text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	public static void showToastlong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
