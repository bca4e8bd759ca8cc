// Stand-in for the AMap search (services) SDK, which no registry serves: input tips built from the keyword
// alone: "<keyword>", "<keyword>路", "<keyword>广场", each with district = the city asked for and
// adcode = system property amap.adcode (default 310101). Answered on the main looper with rCode 0
// (success, as the old SDK reports it).
package com.amap.api.services.help;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

public class Inputtips {
	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final InputtipsListener listener;

	public Inputtips(Context context, InputtipsListener listener) {
		this.listener = listener;
	}

	public void requestInputtips(String keyword, String city) throws AMapException {
		String adcode = System.getProperty("amap.adcode", "310101");
		final List<Tip> tips = new ArrayList<Tip>();
		for (String suffix : new String[] { "", "路", "广场" })
			tips.add(new Tip(keyword + suffix, city, adcode));
		main.post(new Runnable() {
			public void run() {
				listener.onGetInputtips(tips, 0);
			}
		});
	}
}
