// Stand-in for the AMap search (services) SDK, which no registry serves: forward geocoding answered from the
// name alone: one address whose point is derived from the name's hash, inside a box of
// +-0.1 degree around lat 31.2, lon 121.4. Answered on the main looper with rCode 0 (success, as the
// old SDK reports it).
package com.amap.api.services.geocoder;

import java.util.Collections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		int h = query.getLocationName().hashCode();
		double lat = 31.2 + ((h & 0xffff) / 65535.0 - 0.5) * 0.2;
		double lon = 121.4 + (((h >>> 16) & 0xffff) / 65535.0 - 0.5) * 0.2;
		final GeocodeResult result = new GeocodeResult(
				Collections.singletonList(new GeocodeAddress(new LatLonPoint(lat, lon))));
		main.post(new Runnable() {
			public void run() {
				listener.onGeocodeSearched(result, 0);
			}
		});
	}
}
