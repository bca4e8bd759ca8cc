/*
 * Small file helpers that act only when the target's existence calls for it, and ignore whether
 * the operation succeeded.
 */
package com.zenromex.tool;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    // 创建文件夹
    public static void createDir(String dir) {
        File file = new File(dir);
        if (!file.exists())
            file.mkdirs();
    }

    // 创建文件
    public static void createFile(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            try {
                // The parent folder must already exist; an IOException is only printed.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    // 删除文件
    public static void deleteAPkFile(String saveFileName) {
        File apkFile = new File(saveFileName);
        if (apkFile.exists()) {
            apkFile.delete();
        }
    }
}
