/*
 * Both clearing entry points use deleteFilesIn, which empties a directory recursively but keeps
 * the directory itself.
 */
package com.zenromex.tool.cache;

import android.content.Context;

import com.zenromex.tool.AppDirConstants;

import java.io.File;

/**
 * 清除缓存：图片缓存目录（含cache_mapping.properties）和应用的缓存目录
 */
public class CacheClear {

	/** 清除图片等文件缓存（AppDirConstants.CACHE_DIR下的全部文件） */
	public static void cache_file() {
		deleteFilesIn(new File(AppDirConstants.CACHE_DIR));
	}

	/** 清除应用内部缓存目录 */
	public static void cleanApplicationData(Context context) {
		deleteFilesIn(context.getCacheDir());
	}

	/** 删除目录下的文件和子目录，目录本身保留 */
	static void deleteFilesIn(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		// listFiles returns null on an I/O error, and that case is treated as nothing to delete.
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Children are emptied first because File.delete fails on a non-empty directory.
			if (file.isDirectory()) {
				deleteFilesIn(file);
			}
			file.delete();
		}
	}
}
