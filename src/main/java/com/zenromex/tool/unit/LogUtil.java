/*
 * Wraps android.util.Log so that nothing is logged unless the static DEBBUG flag is set to true.
 * The Context overloads tag messages with the app's package name.
 */
package com.zenromex.tool.unit;

import android.content.Context;
import android.util.Log;

/**
 * 日志打印工具类，仅在DEBBUG为true时输出
 */
public class LogUtil {

	public static boolean DEBBUG = false;
	
	public static void i(String TAG, String msg) {
		if (DEBBUG){
			Log.i(TAG, msg);
		}
	}

	public static void i(Context context, String msg) {
		if (DEBBUG){
			Log.i(context.getPackageName(), msg);
		}
	}

	public static void e(Context context, String msg) {
		if (DEBBUG){
			// Only this overload prefixes the message with ==.
			Log.e(context.getPackageName(), "=="+msg);
		}
		
	}

	public static void e(String TAG, String msg) {
		if (DEBBUG){
			Log.e(TAG, msg);
		}
	}

	public static void d(Context context, String msg) {
		if (DEBBUG){
			Log.d(context.getPackageName(), msg);
		}
	}

	public static void d(String TAG, String msg) {
		if (DEBBUG){
			Log.d(TAG, msg);
		}
	}
}
