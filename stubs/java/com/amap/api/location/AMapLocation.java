// Stand-in for the AMap location SDK 1.x, which no registry serves: a fix with its address parts.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String city, district, adCode, address, poiName;

	AMapLocation(String city, String district, String adCode, String address, String poiName, double lat, double lon) {
		super("lbs");
		this.city = city;
		this.district = district;
		this.adCode = adCode;
		this.address = address;
		this.poiName = poiName;
		setLatitude(lat);
		setLongitude(lon);
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getAdCode() {
		return adCode;
	}

	public String getAddress() {
		return address;
	}

	public String getPoiName() {
		return poiName;
	}
}
