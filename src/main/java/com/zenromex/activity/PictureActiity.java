/*
 * Full-screen picture viewer. It looks up image_url in the local file cache and, on a hit, decodes
 * that file at once. Only on a miss does it start a background download, whose listener hides the
 * spinner and shows the bitmap, or the temp_pic placeholder when the bitmap is null. Tapping the
 * image closes the screen.
 */
package com.zenromex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;

/**
 * 瑕疵图片大图：显示 image_url（先取缓存，没有再下载），点击图片关闭。
 */
public class PictureActiity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_actiity);
		final ImageView image = (ImageView) findViewById(R.id.pic_image);
		final View progress = findViewById(R.id.progressBar1);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String url = getIntent().getStringExtra("image_url");
		String path = DataService.getInstance().loadCacheFile(url);
		// A non-null path means the picture is already on disk, so no network request or listener
		// is needed.
		if (path != null) {
			progress.setVisibility(View.GONE);
			image.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {
			DataService.getInstance().getHttpBitmapByThread(url, new BitmapCompleteListener() {
				@Override
				public void complete(Bitmap bitmap) {
					progress.setVisibility(View.GONE);
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
					} else {
						image.setImageResource(R.drawable.temp_pic);
					}
				}
			}, true);
		}
	}
}
