// Stand-in for the JPush SDK (pre-3.0.7 alias/tag API), which no registry serves: the result callback.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	/** responseCode 0 = success */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
