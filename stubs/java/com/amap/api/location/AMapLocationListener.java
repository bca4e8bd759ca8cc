// Stand-in for the AMap location SDK 1.x, which no registry serves: the fix callback.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	/** the fix, or null when none could be made */
	void onLocationChanged(AMapLocation location);
}
