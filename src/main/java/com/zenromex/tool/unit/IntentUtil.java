/*
 * Three overloads that start an activity with no extras, with a map of extras, or with one string
 * extra.
 */
package com.zenromex.tool.unit;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * 启动界面。参数一律以字符串放入Intent（null仍为null），接收方用getStringExtra读取
 */
public final class IntentUtil {

	private IntentUtil() {
	}

	public static void start_activity(Context context, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}

	public static void start_activity(Context context, Class<?> cls, Map<String, Object> map) {
		Intent intent = new Intent(context, cls);
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			// Each non-null value goes in through String.valueOf, so an Integer 3 arrives as "3"
			// and must be read with getStringExtra; a null value stays a null String extra.
			intent.putExtra(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
		}
		context.startActivity(intent);
	}

	public static void start_activity(Context context, Class<?> cls, String key, String value) {
		Intent intent = new Intent(context, cls);
		intent.putExtra(key, value);
		context.startActivity(intent);
	}
}
