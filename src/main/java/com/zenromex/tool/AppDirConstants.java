/*
 * Builds the app's folder paths once, at class load. It uses a hidden folder on external storage,
 * or, when that can't be created, one under the app's private cache opened up with chmod 711.
 * Every path ends in a slash.
 */
package com.zenromex.tool;

import android.os.Environment;

import com.zenromex.tool.unit.LogUtil;

import java.io.File;
import java.io.IOException;

public class AppDirConstants {

	public static String WORK_DIR = Environment.getExternalStorageDirectory()
			+ "/.msdswash/";

	public static String DOWNLOAD_DIR;

	static {
		File fd = new File(WORK_DIR);
		DOWNLOAD_DIR = WORK_DIR + "download/";
		// mkdirs also returns false for a folder that already exists, hence the exists() check.
		if (!fd.mkdirs() && !fd.exists()) {
			// SD卡没有可用
			fd = new File("/data/data/com.zenromex.activity/cache/" + "/.msdswash/");
			fd.mkdirs();
			WORK_DIR = fd.getAbsolutePath() + "/";
			try {
				Runtime.getRuntime()
						.exec("chmod 711 /data/data/com.zenromex.activity/cache")
						.waitFor();
				Runtime.getRuntime()
						.exec("chmod 711 /data/data/com.zenromex.activity/cache/.msdswash/")
						.waitFor();
				DOWNLOAD_DIR = WORK_DIR + "download/";
				new File(DOWNLOAD_DIR).mkdirs();
				Runtime.getRuntime().exec("chmod 711 " + DOWNLOAD_DIR)
						.waitFor();
			} catch (InterruptedException e) {
				LogUtil.i("AppDirConstants", e.toString());
			} catch (IOException e) {
				LogUtil.i("AppDirConstants", e.toString());
			}
		}
	}

	/**
	 * This is declared after the static block, so it reads WORK_DIR after any fallback; moved
	 * above the block, it would keep the external path.
	 */
	public static String CACHE_DIR = WORK_DIR + "cache/";

	public static String CACHE_APP_ICON_DIR = CACHE_DIR + "icons/";

	public static String CACHE_APP_PIC_DIR = CACHE_DIR + "pics/";

	public static String BACKUP_DIR = WORK_DIR + "backup/";

}
