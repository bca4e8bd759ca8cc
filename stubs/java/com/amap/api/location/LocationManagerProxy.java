// Stand-in for the AMap location SDK 1.x, which no registry serves: the device location comes from
// Java system properties. amap.city set: one fix with that city and amap.district, amap.adcode
// (default 310101), amap.address, amap.poi, amap.lat / amap.lon (default 31.2304 / 121.4737).
// amap.city unset: the fix fails, delivered as null (the callers test for null).
// The answer is posted to the main looper after requestLocationData; removeUpdates/destroy before
// it runs cancel it.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {
	private final Handler main = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener l) {
		listener = l;
		main.post(new Runnable() {
			public void run() {
				if (listener == l) l.onLocationChanged(fix());
			}
		});
	}

	public void removeUpdates(AMapLocationListener l) {
		if (listener == l) listener = null;
	}

	public void destroy() {
		listener = null;
	}

	private static AMapLocation fix() {
		String city = System.getProperty("amap.city");
		if (city == null) return null;
		return new AMapLocation(city, System.getProperty("amap.district", ""), System.getProperty("amap.adcode", "310101"),
				System.getProperty("amap.address", ""), System.getProperty("amap.poi", ""),
				Double.parseDouble(System.getProperty("amap.lat", "31.2304")), Double.parseDouble(System.getProperty("amap.lon", "121.4737")));
	}
}
