/*
 * Started service that downloads the apk_url file on its own thread into the download directory,
 * opens the package installer on the result, then stops itself.
 */
package com.zenromex.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.zenromex.tool.AppDirConstants;
import com.zenromex.tool.FileUtils;
import com.zenromex.tool.unit.LogUtil;

import java.io.File;

/**
 * 后台下载新版本安装包（intent 附加值 apk_url），下载完成后打开系统安装界面，然后自行结束。
 */
public class DownAPKService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("apk_url");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.createDir(AppDirConstants.DOWNLOAD_DIR);
					String path = DataService.getInstance().getHttpFile(url,
							AppDirConstants.DOWNLOAD_DIR + "msdsWashing.apk");
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(new File(path)),
							"application/vnd.android.package-archive");
					// NEW_TASK is needed because the activity is started from a service context,
					// which has no task of its own.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
				} catch (Exception e) {
					LogUtil.i("DownAPKService", "" + e);
				}
				// This runs after both success and a caught exception, so the service ends either
				// way.
				stopSelf();
			}
		}).start();
		// Not sticky: if the process is killed mid-download, the system does not restart the
		// service.
		return START_NOT_STICKY;
	}
}
