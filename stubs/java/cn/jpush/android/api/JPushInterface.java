// Stand-in for the JPush SDK (pre-3.0.7 alias/tag API), which no registry serves: no push service is
// reached. setAlias keeps the alias in lastAlias (for tests); setAlias/setTags report 0 (success)
// to the callback on the main looper.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {
	public static volatile String lastAlias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		lastAlias = alias;
		answer(callback, alias, null);
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		answer(callback, null, tags);
	}

	private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
