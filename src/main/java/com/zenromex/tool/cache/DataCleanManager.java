/*
 * Empties the app's data locations one after another through CacheClear.deleteFilesIn. A null or
 * missing directory is skipped quietly, so one absent location does not stop the rest.
 */
package com.zenromex.tool.cache;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用的数据：内部缓存、外部缓存、数据库、SharedPreferences、files目录，以及另外指定的目录
 * 清除后用户数据需由调用方写回（见UserData.saveData）
 */
public class DataCleanManager {

	public static void cleanApplicationData(Context context, String... filePaths) {
		// The databases and shared_prefs folders sit beside files, under the parent of
		// getFilesDir.
		File dataDir = context.getFilesDir().getParentFile();
		CacheClear.deleteFilesIn(context.getCacheDir());
		CacheClear.deleteFilesIn(context.getExternalCacheDir());
		CacheClear.deleteFilesIn(new File(dataDir, "databases"));
		CacheClear.deleteFilesIn(new File(dataDir, "shared_prefs"));
		CacheClear.deleteFilesIn(context.getFilesDir());
		for (String filePath : filePaths) {
			CacheClear.deleteFilesIn(new File(filePath));
		}
	}
}
